// Stand-in for the Facebook SDK's ShareDialog: shares the content's link through FacebookActivity; the outcome
// reaches the callback registered with the CallbackManager.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public final class ShareDialog extends FacebookDialogBase<ShareContent, Sharer.Result> {

    /** The SDK's request code for the share dialog (0xface + 2). */
    private static final int REQUEST_CODE = 0xface + 2;

    public ShareDialog(Activity activity) {
        super(activity, REQUEST_CODE);
    }

    @Override
    public boolean canShow(ShareContent content) {
        return content != null && content.getContentUrl() != null;
    }

    @Override
    protected Intent createIntent(ShareContent content) {
        return new Intent().putExtra("link", content.getContentUrl().toString());
    }

    @Override
    protected Sharer.Result createResult(Intent data) {
        return new Sharer.Result(null);
    }
}
