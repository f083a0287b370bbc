// Stand-in for the country code picker view (com.hbb20), which is served only for AndroidX: a row
// whose text view textView_selectedCountry shows the selected dialling code, "+" and the layout's
// app:ccp_defaultPhoneCode (91 when the layout sets none). No country list is offered.
package com.hbb20;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CountryCodePicker extends LinearLayout {
    public final TextView textView_selectedCountry;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        String code = attrs == null ? null
                : attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "ccp_defaultPhoneCode");
        textView_selectedCountry = new TextView(context);
        textView_selectedCountry.setText("+" + (code != null ? code : "91"));
        addView(textView_selectedCountry);
    }
}
