// Stand-in for the Zendesk Support SDK (v1) article screen: an empty screen titled with the article's title
// (declared in the app's manifest).
package com.zendesk.sdk.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zendesk.sdk.model.helpcenter.SimpleArticle;

public class ViewArticleActivity extends Activity {

    public static void startActivity(Context context, SimpleArticle article) {
        context.startActivity(new Intent(context, ViewArticleActivity.class)
                .putExtra("article_id", article.getId())
                .putExtra("article_title", article.getTitle()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("article_title"));
    }
}
