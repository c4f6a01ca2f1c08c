/*
 * Loads one ad through a session from an AdProvider and shows its image in a Dialog built in code,
 * reporting each step to the AdListener. Calls must come in order: setProvider before load, and
 * show does nothing until load's session has succeeded and stored a result. FlipConfig picks a
 * fullscreen stretched layout or a translucent overlay, and whether a close button is added; the
 * static DrawableProvider, shared by all instances, supplies that button's image. session is
 * non-null only while a load runs, and dialog only while an ad is shown.
 */
package common.lib.ads.provider;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import info.fountainpig.stplay.mv.R;

/**
 * The house-ad display: loads an ad from its provider and shows its image in a dialog; a click on
 * the image opens the ad's link.
 */
public class AdController {

    public static interface DrawableProvider {
        public Drawable getDrawable();
    }

    /**
     * The close button's image, shared by every controller.
     */
    private static DrawableProvider drawableProvider;

    public static void setDrawableProvider(DrawableProvider provider) {
        drawableProvider = provider;
    }

    private Context context;
    private AdListener listener;
    private AdProvider provider;
    /**
     * Without setConfig the ad shows as an overlay, and because options is 0 it has no close
     * button.
     */
    private FlipConfig config = new FlipConfig(FlipConfig.Layout.OVERLAY);
    private AdSession session;
    private AdResult result;
    private Dialog dialog;

    public AdController(Context context) {
        this.context = context;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void setProvider(AdProvider provider) {
        this.provider = provider;
    }

    public void setConfig(FlipConfig config) {
        this.config = config;
    }

    /**
     * A provider must be set first. Both callbacks clear session, so a later destroy cancels only
     * a load that is still running.
     */
    public void load() {
        session = provider.createSession();
        session.start(new AdSession.AdSessionListener() {
            @Override
            public void onSuccess(AdSession s, AdResult r) {
                session = null;
                result = r;
                if (listener != null) {
                    listener.onLoaded(AdController.this);
                }
            }

            @Override
            public void onError(AdSession s, AdSession.Failure failure) {
                session = null;
                if (listener != null) {
                    listener.onError(AdController.this, failure.getCode());
                }
            }
        });
    }

    public void show() {
        // Does nothing until an ad has loaded, and never opens a second dialog while one is shown.
        if (result == null || dialog != null) {
            return;
        }
        boolean fullscreen = config.layout == FlipConfig.Layout.FULLSCREEN_FIT_XY;
        dialog = new Dialog(context, fullscreen ? android.R.style.Theme_Black_NoTitleBar_Fullscreen
                : android.R.style.Theme_Translucent_NoTitleBar);
        // Only the overlay closes on a touch outside; the fullscreen dialog closes only through
        // Back or the close button.
        dialog.setCanceledOnTouchOutside(!fullscreen);
        // Back, or a touch outside the overlay, goes through dismiss, so the listener still gets
        // onDismissed.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                dismiss();
            }
        });

        FrameLayout frame = new FrameLayout(context);
        ImageView image = new ImageView(context);
        image.setId(R.id.ad_image);
        image.setScaleType(fullscreen ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_CENTER);
        image.setImageDrawable(result.getIcon());
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink();
            }
        });
        frame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // options is a bit set: the button is added when OPTION_CLOSE_BUTTON's bit is on, whatever
        // other bits are set.
        if ((config.options & FlipConfig.OPTION_CLOSE_BUTTON) != 0) {
            View close;
            // With no DrawableProvider registered, a plain text button takes the image's place.
            if (drawableProvider != null) {
                close = new ImageView(context);
                ((ImageView) close).setImageDrawable(drawableProvider.getDrawable());
            } else {
                close = new Button(context);
                ((Button) close).setText(R.string.ad_close);
            }
            close.setId(R.id.ad_close);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener hears onClosed first, and then onDismissed from dismiss.
                    if (listener != null) {
                        listener.onClosed(AdController.this);
                    }
                    dismiss();
                }
            });
            frame.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        }

        dialog.setContentView(frame);
        dialog.show();
    }

    /**
     * Cancels a running load and closes the dialog without telling the listener. Clearing result
     * means show does nothing until the next successful load.
     */
    public void destroy() {
        if (session != null) {
            session.cancel();
            session = null;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        result = null;
    }

    /**
     * The dialog stays open after a click, and onClicked is sent even when no activity could open
     * the link.
     */
    private void openLink() {
        Intent intent = new Intent(Intent.ACTION_VIEW, result.getLink());
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // NEW_TASK lets startActivity work when context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no browser
        }
        if (listener != null) {
            listener.onClicked(this);
        }
    }

    private void dismiss() {
        // Only the first call for a shown dialog goes further, so onDismissed comes at most once
        // per show.
        if (dialog == null) {
            return;
        }
        dialog.dismiss();
        dialog = null;
        if (listener != null) {
            listener.onDismissed(this);
        }
    }

}
