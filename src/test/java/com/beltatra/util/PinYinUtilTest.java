/*
 * Checks how PinYinUtil turns names into lowercase pinyin and initials, and that sorting by
 * getPinYin orders Chinese and Latin names together.
 */
package com.beltatra.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;

public class PinYinUtilTest {

    @Test
    public void aNameGivesItsFullPinyinAndItsInitialsForSortingAndSearch() {
        // The full pinyin comes first and the initials second.
        assertArrayEquals(new String[] { "zhangsan", "zs" }, PinYinUtil.getPinyinParts("张三"));
        // A Latin run is kept whole and lowercased, even in the initials.
        assertArrayEquals(new String[] { "tomli", "toml" }, PinYinUtil.toPinYinArray("Tom李"));
        assertEquals("wang5", PinYinUtil.getPinYin("王5"));
        assertEquals("lm-a", PinYinUtil.getFirstLetters("黎明-A"));
        // Empty and null input give null, not an empty array.
        assertNull(PinYinUtil.getPinyinParts(""));
        assertNull(PinYinUtil.getPinyinParts(null));
        assertNull(PinYinUtil.getPinYin(null));
    }

    @Test
    public void namesSortByTheirPinyin() {
        String[] names = { "张三", "Bob", "李四", "阿明", "陈" };
        Arrays.sort(names, Comparator.comparing(PinYinUtil::getPinYin));
        // "Bob" compares as "bob", so it falls between the a- and c-names.
        assertArrayEquals(new String[] { "阿明", "Bob", "陈", "李四", "张三" }, names);
    }
}
