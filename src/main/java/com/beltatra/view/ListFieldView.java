package com.beltatra.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.message.TeamCard;
import com.beltatra.utils.DisplayUtils;

import vos.hs.R;

/**
 * One row of a profile card: the field's title and value, an arrow on rows that do something when
 * tapped, a QR mark on the QR row, and a bottom line that can start under the text or at the edge.
 */
public class ListFieldView extends RelativeLayout {
    public ImageView qrIcon;
    public TextView titleText;
    public TextView valueText;
    public ImageView arrowIcon;
    private CircleImageView valueImage;
    private View bottomLine;
    private boolean hiddenTelephone = false;
    private TeamCard cardInfo;
    private ColorStateList defaultValueColors;

    public ListFieldView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.list_field_view, this, true);
        qrIcon = (ImageView) findViewById(R.id.image_qr);
        titleText = (TextView) findViewById(R.id.text_field_title);
        valueText = (TextView) findViewById(R.id.text_field_value);
        defaultValueColors = valueText.getTextColors();
        arrowIcon = (ImageView) findViewById(R.id.image_arrow);
        valueImage = (CircleImageView) findViewById(R.id.image_field_value);
        bottomLine = findViewById(R.id.view_bottom_line);
        qrIcon.setVisibility(GONE);
        arrowIcon.setVisibility(GONE);
        valueImage.setVisibility(GONE);
    }

    /** A hidden telephone shows masked and its row does nothing when tapped. */
    public void setHiddenTelephone(boolean hidden) {
        hiddenTelephone = hidden;
    }

    /** The card the shown fields belong to. */
    public void setCardInfo(TeamCard card) {
        cardInfo = card;
    }

    public TeamCard getCardInfo() {
        return cardInfo;
    }

    public void setField(TeamCard.Field field) {
        qrIcon.setVisibility(field.type == TeamCard.FieldType.QR ? VISIBLE : GONE);
        titleText.setText(field.title);
        String value = field.value != null ? field.value : "";
        valueImage.setVisibility(GONE);
        valueText.setVisibility(VISIBLE);
        valueText.setTextColor(defaultValueColors);
        boolean clickable;
        switch (field.type) {
            case TEL:
                if (hiddenTelephone) {
                    value = maskTelephone(value);
                }
                clickable = !hiddenTelephone;
                break;
            case EMAIL:
            case LOCATION:
            case QR:
                clickable = true;
                break;
            case CUSTOM:
                clickable = field.url != null && field.url.length() > 0;
                if (field.customType == TeamCard.CustomType.IMAGE && value.length() > 0) {
                    valueImage.setVisibility(VISIBLE);
                    valueImage.setUrlImage(value, false);
                    valueText.setVisibility(GONE);
                } else if (field.customType == TeamCard.CustomType.BUTTON) {
                    valueText.setTextColor(getResources().getColor(R.color.tin_color));
                }
                break;
            default:
                clickable = field.url != null && field.url.length() > 0;
                break;
        }
        valueText.setText(value);
        arrowIcon.setVisibility(clickable ? VISIBLE : GONE);
    }

    /** Keeps the first three and last four digits: 13812345678 shows as 138****5678. */
    static String maskTelephone(String phone) {
        if (phone.length() <= 7) {
            return phone.replaceAll(".", "*");
        }
        StringBuilder sb = new StringBuilder(phone.substring(0, 3));
        for (int i = 3; i < phone.length() - 4; i++) {
            sb.append('*');
        }
        return sb.append(phone.substring(phone.length() - 4)).toString();
    }

    /** True starts the bottom line under the text; false draws it edge to edge. */
    public void setLeftBottomLinePaddingVisible(boolean visible) {
        LayoutParams params = (LayoutParams) bottomLine.getLayoutParams();
        params.leftMargin = visible ? DisplayUtils.dpToPx(getContext(), 15) : 0;
        bottomLine.setLayoutParams(params);
    }
}
