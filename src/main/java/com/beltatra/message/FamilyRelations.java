/*
 * Keeps a graph of labeled parent-child links between long ids and stores each link twice.
 * childRelation maps a parent to its children and parentRelation maps a child to its parents, both
 * with the same label. addRelation and removeRelation change both maps together under the instance
 * lock, so the two views stay mirrored, and removal drops a node's Relations once it has no edges.
 * toJSONString and fromJSONString convert the maps to and from plain nested maps of edges through
 * fastjson.
 */
package com.beltatra.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class FamilyRelations  implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private Map<Long,Relations> childRelation = new HashMap<Long,Relations>();
	private Map<Long,Relations> parentRelation = new HashMap<Long,Relations>();
	
	/**
	 * A non-static inner class, so every Relations needs an enclosing FamilyRelations; for this
	 * reason fromEdgeMaps is an instance method. It has no lock of its own.
	 */
	public final class Relations implements Serializable {
		
		private static final long serialVersionUID = 1L;
		/**
		 * The key is the id at the other end of the link and the value is the relation label. The
		 * map is package-visible so that toEdgeMaps and fromEdgeMaps can read it directly.
		 */
		HashMap<Long,String> edges = new HashMap<Long,String>();
		
		public final void put(Long uid,String relation) {
			edges.put(uid, relation);
		}
		public final void remove(long uid) {
			edges.remove(uid);
		}
		public final int count() {
			return edges.size();
		}
		/**
		 * Iterates the live key set of the HashMap, so a change to the edges during iteration
		 * makes the iterator fail fast with ConcurrentModificationException.
		 */
		public final Iterator<Long> getKeyIterator() {
			return edges.keySet().iterator();
		}
		public final String getRelation(Long uid) {
			return edges.get(uid);
		}
		public final boolean contains(Long uid) {
			return edges.containsKey(uid);
		}
	}
	
	public final void clear() {
		synchronized (this) {
			childRelation.clear();
			parentRelation.clear();
		}
	}
	
	/**
	 * For example, addRelation(1, 2, "father") gives childRelation {1: {2: father}} and
	 * parentRelation {2: {1: father}}. Adding the same pair again replaces the label in both maps.
	 */
	public final void addRelation(long parentId,long childId,String theRelation) {
		synchronized (this) {
			Relations childs = childRelation.get(parentId);
			if(childs==null) {
				childs = new Relations();
				childRelation.put(parentId, childs);
			}
			childs.put(childId, theRelation);
			
			Relations parents = parentRelation.get(childId);
			if(parents==null) {
				parents = new Relations();
				parentRelation.put(childId, parents);
			}
			parents.put(parentId, theRelation);
		}
	}
	
	/**
	 * A pair that is not recorded changes nothing. Emptied Relations are removed, so the getters
	 * return null rather than an empty object for an id with no links left.
	 */
	public final void removeRelation(long parentId,long childId) {
		synchronized (this) {
			Relations childs = childRelation.get(parentId);
			if(childs!=null) {
				childs.remove(childId);
				if(childs.count()==0)
					childRelation.remove(parentId);
			}
			
			Relations parents = parentRelation.get(childId);
			if(parents!=null) {
				parents.remove(parentId);
				if(parents.count()==0)
					parentRelation.remove(childId);
			}
		}
	}
	
	/**
	 * Returns the stored Relations object itself, or null if the parent has no children, so later
	 * changes made through this class show through it.
	 */
	public final Relations getChildRelations(long parentId) {
		synchronized (this) {
			return childRelation.get(parentId);
		}
	}
	
	public final Relations getParentRelations(long childId) {
		synchronized (this) {
			return parentRelation.get(childId);
		}
	}

	/**
	 * Each map is serialized separately and stored as a string value, so the output is an object
	 * with two string fields that each hold JSON. If a JSONException occurs, the result stays
	 * empty.
	 */
	public final String toJSONString() {
		String ret = "";
		JSONObject obj = new JSONObject();
		try {
			obj.put("childRelation", JSON.toJSONString(toEdgeMaps(childRelation)));
			obj.put("parentRelation", JSON.toJSONString(toEdgeMaps(parentRelation)));
			ret = obj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * A key missing from the input keeps the fresh empty map. When parsing yields no object, the
	 * result is an empty FamilyRelations.
	 */
	public static FamilyRelations fromJSONString(String jsonString) {
		FamilyRelations ftr = new FamilyRelations();
		try {
			JSONObject obj = JSON.parseObject(jsonString);
			if(obj!=null) {
				ftr.childRelation = obj.containsKey("childRelation") ? ftr.fromEdgeMaps(JSON.parseObject(obj.getString("childRelation"),new TypeReference<Map<Long,HashMap<Long,String>>>(){})):ftr.childRelation;
				ftr.parentRelation = obj.containsKey("parentRelation") ? ftr.fromEdgeMaps(JSON.parseObject(obj.getString("parentRelation"),new TypeReference<Map<Long,HashMap<Long,String>>>(){})):ftr.parentRelation;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ftr;
	}
	
	/**
	 * Puts each Relations' own edges map into the result, so the result shares those maps instead
	 * of copying them.
	 */
	private static Map<Long,HashMap<Long,String>> toEdgeMaps(Map<Long,Relations> relations) {
		Map<Long,HashMap<Long,String>> ret = new HashMap<Long,HashMap<Long,String>>();
		for (Map.Entry<Long,Relations> e : relations.entrySet()) {
			ret.put(e.getKey(), e.getValue().edges);
		}
		return ret;
	}
	
	/**
	 * A null map gives null. Each inner edge map is copied into a new Relations, and a null inner
	 * map gives an empty one.
	 */
	private Map<Long,Relations> fromEdgeMaps(Map<Long,HashMap<Long,String>> maps) {
		if (maps == null)
			return null;
		Map<Long,Relations> ret = new HashMap<Long,Relations>();
		for (Map.Entry<Long,HashMap<Long,String>> e : maps.entrySet()) {
			Relations r = new Relations();
			if (e.getValue() != null)
				r.edges.putAll(e.getValue());
			ret.put(e.getKey(), r);
		}
		return ret;
	}
	
}
