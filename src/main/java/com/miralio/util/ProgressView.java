/*
 * Shows a blocking, indeterminate progress dialog whose spinner is a SpinKit sprite chosen and
 * tinted from application-wide settings. Callers create it with a context, then pair show with
 * dismiss or cancel. The null checks on the dialog turn repeated or out-of-order calls into
 * no-ops.
 */
package com.miralio.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import com.github.ybq.android.spinkit.sprite.Sprite;
import com.github.ybq.android.spinkit.style.ChasingDots;
import com.github.ybq.android.spinkit.style.Circle;
import com.github.ybq.android.spinkit.style.CubeGrid;
import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.github.ybq.android.spinkit.style.FadingCircle;
import com.github.ybq.android.spinkit.style.FoldingCube;
import com.github.ybq.android.spinkit.style.Pulse;
import com.github.ybq.android.spinkit.style.RotatingCircle;
import com.github.ybq.android.spinkit.style.RotatingPlane;
import com.github.ybq.android.spinkit.style.ThreeBounce;
import com.github.ybq.android.spinkit.style.WanderingCubes;
import com.github.ybq.android.spinkit.style.Wave;
import com.miralio.MiraLioApplication;
import com.miralio.preview.R;

public class ProgressView {

    private ProgressDialog progressDialog;

    @SuppressWarnings("deprecation")
    public ProgressView(Context context) {
        // This constructor applies R.style.ProgressTheme, and the other constructor uses the
        // default dialog theme. Both leave the dialog non-cancelable until setCancelableOnCancel
        // is called.
        progressDialog = new ProgressDialog(context, R.style.ProgressTheme);
        progressDialog.setIndeterminateDrawable(getProgressDrawable());
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
    }

    @SuppressWarnings("deprecation")
    public ProgressView(Context context, int progressStyle) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminateDrawable(getProgressDrawable());
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
    }

    /**
     * Shows only when the dialog is not already showing, so repeated calls do not stack. dismiss
     * likewise acts only while the dialog is showing.
     */
    public void show() {
        if (progressDialog != null && !progressDialog.isShowing())
            progressDialog.show();
    }

    public void dismiss() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Unlike dismiss, cancel runs any cancel listener before closing the dialog.
     */
    public void cancel() {
        if (progressDialog != null)
            progressDialog.cancel();
    }

    public ProgressDialog getProgressDialog() {
        if (progressDialog != null)
            return progressDialog;
        return null;
    }

    /**
     * Allowing touch-outside cancellation also makes the dialog cancelable, which lifts the
     * setCancelable(false) from the constructor. The listener that is attached does nothing.
     */
    public void setCancelableOnCancel() {
        if (progressDialog != null) {
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
        }
    }

    public boolean isShowing() {
        return (progressDialog != null && progressDialog.isShowing());
    }

    @SuppressWarnings("deprecation")
    public void setProgressStyle(int progressStyle) {
        progressDialog.setProgressStyle(progressStyle);
    }


    @SuppressWarnings("deprecation")
    public static Drawable getProgressDrawable() {
        Sprite progressDrawable;
        switch (MiraLioApplication.getProgressAnimationType()) {
            case 1:
                progressDrawable = new RotatingPlane();
                break;
            case 2:
                progressDrawable = new DoubleBounce();
                break;
            case 3:
                progressDrawable = new Wave();
                break;
            case 4:
                progressDrawable = new WanderingCubes();
                break;
            case 5:
                progressDrawable = new Pulse();
                break;
            case 6:
                progressDrawable = new ChasingDots();
                break;
            case 7:
                progressDrawable = new ThreeBounce();
                break;
            case 8:
                progressDrawable = new Circle();
                break;
            case 9:
                progressDrawable = new CubeGrid();
                break;
            case 10:
                progressDrawable = new FadingCircle();
                break;
            case 11:
                progressDrawable = new FoldingCube();
                break;
            case 12:
                progressDrawable = new RotatingCircle();
                break;
            default:
                progressDrawable = new Circle();
                break;
        }
        progressDrawable.setColor(MiraLioApplication.getProgressAnimationColor());
        return progressDrawable;
    }
}
