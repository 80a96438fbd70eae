// Stand-in for the Zendesk Support SDK (v1) help-centre screen: lists the ticket custom fields set on
// ZendeskConfig, one "id: value" line each (declared in the app's manifest).
package com.zendesk.sdk.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.network.impl.ZendeskConfig;

public class SupportActivity extends Activity {

    public static class Builder {
        public void show(Context context) {
            context.startActivity(new Intent(context, SupportActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder fields = new StringBuilder();
        for (CustomField field : ZendeskConfig.INSTANCE.getCustomFields()) {
            fields.append(field.getId()).append(": ").append(field.getValue()).append('\n');
        }
        TextView textView = new TextView(this);
        textView.setText(fields);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }
}
