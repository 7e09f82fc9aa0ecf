/*
 * Models a rectangular tap target on an issue page and performs its action. parseType and
 * parseTrigger turn encoded strings into enums, setters fill the fields, and the Parcelable
 * methods carry those fields between components in one fixed order. createView builds an empty
 * view that calls trigger() on tap and fades a highlight. trigger() first checks ShareConfig, then
 * does one of three things: it opens a local PDF, shares or previews shareUrl when the uri string
 * is empty, or hands a non-empty uri to UriHandler with numeric fallbacks and posts an analytics
 * event.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.alvavex.svenbenny.mibkit.activities.AlvaVexPdfViewerActivity;
import com.alvavex.svenbenny.mibkit.activities.WebViewActivity;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.utils.DebugLog;
import com.alvavex.svenbenny.mibkit.utils.AlvaVexDownloadFile;
import com.alvavex.svenbenny.mibkit.utils.ParcelUtils;
import com.alvavex.svenbenny.mibkit.utils.ShareConfig;
import com.alvavex.svenbenny.mibkit.utils.UriHandler;

import de.greenrobot.event.EventBus;

import java.io.File;

/**
 * Represents a block item of type Clickable Area.
 * <p/>
 * Clickable area blocks are used to define invisible/transparent areas on the
 * issue, which can then be tapped on to invoke some action.
 * <p/>
 * An action could be to open a URL, either within the App or in an external
 * application, or to open or share a PDF.
 * <p/>
 * The Clickable Area Block has a "Trigger" property, which defines if its
 * action is being invoked when it's tapped or when it's brought into view.
 */
public class ClickableAreaBlock extends AbstractBlockItem {

    /* A clickable area type, does it open an internal or external (browser) view? */
    public enum ClickableAreaType {
        INTERNAL, EXTERNAL
    }

    /**
     * How the area is invoked; createView attaches listeners only for Tap, so None and Visible
     * areas never fire from the view built here.
     */
    public enum ClickableAreaTrigger {
        None, Tap, Visible
    }

    /**
     * Decodes a numeric type: "0" gives INTERNAL and any other integer, such as "1" or "-3", gives
     * EXTERNAL. Null gives null, and text that is not an integer throws NumberFormatException from
     * Integer.valueOf.
     */
    public static ClickableAreaType parseType(String encodedType) {
        if (encodedType != null) {
            if (Integer.valueOf(encodedType) == 0) {
                return ClickableAreaType.INTERNAL;
            } else {
                return ClickableAreaType.EXTERNAL;
            }
        }

        return null;
    }

    /**
     * Matches "none", "tap" or "visible" ignoring case, so "TAP" gives Tap; null or any other word
     * gives null.
     */
    public static ClickableAreaTrigger parseTrigger(String encodedTrigger) {
        if (encodedTrigger != null) {
            if (encodedTrigger.equalsIgnoreCase("none")) {
                return ClickableAreaTrigger.None;
            } else if (encodedTrigger.equalsIgnoreCase("tap")) {
                return ClickableAreaTrigger.Tap;
            } else if (encodedTrigger.equalsIgnoreCase("visible")) {
                return ClickableAreaTrigger.Visible;
            }
        }
        return null;
    }

    /**
     * Null is printed as external by toString, and trigger's web fallback sends it down the
     * ACTION_VIEW path because only INTERNAL is routed to WebViewActivity.
     */
    private ClickableAreaType type = null;
    private ClickableAreaTrigger trigger;
    /**
     * Passed on to WebViewActivity.createExtras in both in-app web paths.
     */
    private boolean allowExternalBrowser = false;
    /**
     * When the shareUrl path is taken, true downloads or opens the link in-app and false shares it
     * as text.
     */
    private boolean preview = false;
    private int x = 0, y = 0, height = 0, width = 0;
    /**
     * Zero equals Color.TRANSPARENT, so by default a tap shows no fade.
     */
    private int highlightColor = 0;
    private String caption = null;
    private String issue;
    /**
     * Consulted only when UriHandler reports type 12; shareUrl is consulted only when the uri
     * string is empty.
     */
    private String pdfUrl = null;
    private String shareUrl = null;

    public ClickableAreaBlock() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order here is the wire format: readFromParcel reads the same fields in the same
        // order, including caption before highlightColor, so any change must be made in both.
        out.writeParcelable(uri, flags);
        ParcelUtils.writeEnum(type, out);
        ParcelUtils.writeEnum(trigger, out);
        out.writeByte((byte) (allowExternalBrowser ? 1 : 0));
        out.writeByte((byte) (preview ? 1 : 0));
        out.writeInt(x);
        out.writeInt(y);
        out.writeInt(height);
        out.writeInt(width);
        out.writeString(caption);
        out.writeInt(highlightColor);
        out.writeString(issue);
        out.writeString(pdfUrl);
        out.writeString(shareUrl);
    }

    public static final Parcelable.Creator<ClickableAreaBlock> CREATOR = new Parcelable.Creator<ClickableAreaBlock>() {
        @Override
        public ClickableAreaBlock createFromParcel(Parcel in) {
            return new ClickableAreaBlock(in);
        }

        @Override
        public ClickableAreaBlock[] newArray(int size) {
            return new ClickableAreaBlock[size];
        }
    };

    private ClickableAreaBlock(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        // Each enum arrives as a presence byte then its constant name; a zero byte restores null
        // without reading a string.
        type = in.readByte() > 0 ? ClickableAreaType.valueOf(in.readString()) : null;
        trigger = in.readByte() > 0 ? ClickableAreaTrigger.valueOf(in.readString()) : null;
        allowExternalBrowser = in.readByte() > 0;
        preview = in.readByte() > 0;
        x = in.readInt();
        y = in.readInt();
        height = in.readInt();
        width = in.readInt();
        caption = in.readString();
        highlightColor = in.readInt();
        issue = in.readString();
        pdfUrl = in.readString();
        shareUrl = in.readString();
    }

    public void setType(ClickableAreaType type) {
        this.type = type;
    }

    public void setAllowExternalBrowser(boolean allowExternalBrowser) {
        this.allowExternalBrowser = allowExternalBrowser;
    }

    public boolean isPreview() {
        return preview;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setIssue(String issue) {
        this.issue = issue;
    }

    public ClickableAreaTrigger getTrigger() {
        return trigger;
    }

    public void setTrigger(ClickableAreaTrigger trigger) {
        this.trigger = trigger;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    /**
     * Triggers the "invocation" of the clickable area. This method should
     * be called whenever the action needs to be performed, for example
     * when the area has a "tap" trigger and it was tapped upon by the
     * user.
     *
     * @param context A valid context
     */
    public void trigger(Context context) {
        DebugLog.log("ClickableArea", "I was triggered! " + this.toString());

        // The action runs only when ShareConfig's current or stored value is null or empty, when
        // both are equal, or when its mode is 1; in every other case trigger only logs and
        // returns.
        ShareConfig.load(context);
        if (ShareConfig.getCurrentValue() == null || TextUtils.isEmpty(ShareConfig.getCurrentValue())
                || ShareConfig.getCurrentValue().length() <= 0
                || ShareConfig.getStoredValue() == null || TextUtils.isEmpty(ShareConfig.getStoredValue())
                || ShareConfig.getStoredValue().length() <= 0
                || ShareConfig.getCurrentValue().equals(ShareConfig.getStoredValue())
                || ShareConfig.getMode() == 1) {
            // A uri containing ".pdf" anywhere is read as a local file path; if no file exists
            // there, nothing opens and no analytics event is sent.
            if (uri != null && uri.toString().contains(".pdf")) {
                File file = new File(uri.getPath());
                if (file.exists()) {
                    try {
                        // A chooser around an ACTION_VIEW of type application/pdf lets the user
                        // pick a reader; NEW_TASK is needed because the context may not be an
                        // Activity.
                        Intent target = new Intent(Intent.ACTION_VIEW);
                        target.setDataAndType(Uri.fromFile(file), "application/pdf");
                        target.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Intent intent = Intent.createChooser(target, "Open File");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, "Please install PDF reader.", Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                if (uri != null) {
                    // An empty uri string means the action comes from shareUrl instead of the uri.
                    if (TextUtils.isEmpty(uri.toString())) {

                        // Only a non-empty shareUrl that URLUtil accepts leads to an action;
                        // otherwise nothing opens, but the analytics event below is still posted
                        // with the share URL.
                        if (getShareUrl() != null && !TextUtils.isEmpty(getShareUrl()) && getShareUrl().length() > 0) {
                            if (URLUtil.isValidUrl(getShareUrl())) {
                                // The text after the last dot must be exactly lowercase "pdf": a
                                // URL ending in /docs/report.pdf matches, and one ending in .PDF
                                // does not.
                                if (getShareUrl().substring(getShareUrl().lastIndexOf(".") + 1).equals("pdf")) {
                                    if (isPreview()) {
                                        // For a URL ending in /docs/report.pdf the name is
                                        // report.pdf, placed under the app's sharing-files
                                        // directory; any file already there is deleted before
                                        // AlvaVexDownloadFile is started with that path and the
                                        // URL.
                                        String filenameWithExtension = getShareUrl().substring(getShareUrl().lastIndexOf('/') + 1, getShareUrl().length());
                                        Uri uripath = Uri.parse("/data/data/" + context.getPackageName() + "/sharing-files/" + filenameWithExtension);
                                        File file = new File(uripath.getPath());
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                        final Intent intent = new Intent(context, AlvaVexDownloadFile.class);
                                        intent.putExtras(AlvaVexDownloadFile.createExtras(uripath.getPath(), getShareUrl()));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                    } else {
                                        // Sharing sends the URL as plain text through a chooser;
                                        // only the subject line differs between PDF and other
                                        // links.
                                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        sharingIntent.setType("text/plain");
                                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing Pdf Link");
                                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                                        Intent chooserIntent = Intent.createChooser(sharingIntent, "Share URL using...");
                                        chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(chooserIntent);
                                    }
                                } else {
                                    if (isPreview()) {
                                        // Non-PDF previews open in WebViewActivity with the last
                                        // flag true, while the uri-based web path below passes
                                        // false.
                                        Intent intent = new Intent(context, WebViewActivity.class);
                                        intent.putExtras(WebViewActivity.createExtras(getShareUrl(), allowExternalBrowser, true));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                    } else {
                                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        sharingIntent.setType("text/plain");
                                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing Link");
                                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                                        Intent chooserIntent = Intent.createChooser(sharingIntent, "Share URL using...");
                                        chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(chooserIntent);
                                    }
                                }
                            }
                        }
                        AnalyticsEvent analyticsEvent = new AnalyticsEvent();
                        analyticsEvent.mEventDescription = "Link Area";
                        analyticsEvent.mParameters.put("issue", issue);
                        analyticsEvent.mParameters.put("link", getShareUrl());
                        EventBus.getDefault().post(analyticsEvent);
                    } else {
                        // UriHandler gets the first chance; the numeric type codes are tested for
                        // a fallback only when it returns false.
                        if (!UriHandler.handle(uri, context)) {
                            int uriType = UriHandler.getType(uri);
                            // Codes 6 and 7 open the uri as a web page: INTERNAL goes to
                            // WebViewActivity, and EXTERNAL or a null type goes to another app
                            // through an ACTION_VIEW intent.
                            if (uriType == 6 || uriType == 7) {
                                Intent intent;
                                if (type == ClickableAreaType.INTERNAL) {
                                    intent = new Intent(context, WebViewActivity.class);
                                    intent.putExtras(WebViewActivity.createExtras(uri.toString(), allowExternalBrowser, false));
                                } else {
                                    intent = new Intent(Intent.ACTION_VIEW, uri);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                                }
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                            if (uriType == 12) {
                                // Code 12 downloads pdfUrl when it is a valid URL naming a .pdf
                                // file, and otherwise opens it as a local path in
                                // AlvaVexPdfViewerActivity when it ends in "pdf".
                                if (!TextUtils.isEmpty(getPdfUrl()) && getPdfUrl().length() > 0) {
                                    if (getPdfUrl() != null) {
                                        if (URLUtil.isValidUrl(getPdfUrl())) {
                                            // For a pdfUrl ending in /files/guide.pdf the name is
                                            // guide.pdf, and any existing copy under shared-files
                                            // is deleted before the download is started.
                                            String filenameWithExtension = getPdfUrl().substring(getPdfUrl().lastIndexOf('/') + 1, getPdfUrl().length());
                                            if (filenameWithExtension.substring(filenameWithExtension.lastIndexOf(".") + 1).equals("pdf")) {
                                                Uri uripath = Uri.parse("/data/data/" + context.getPackageName() + "/shared-files/" + filenameWithExtension);
                                                File file = new File(uripath.getPath());
                                                if (file.exists()) {
                                                    file.delete();
                                                }
                                                final Intent intent = new Intent(context, AlvaVexDownloadFile.class);
                                                intent.putExtras(AlvaVexDownloadFile.createExtras(uripath.getPath(), getPdfUrl()));
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                context.startActivity(intent);
                                            }
                                        } else {
                                            if (getPdfUrl().substring(getPdfUrl().lastIndexOf(".") + 1).equals("pdf")) {
                                                final Intent intent = new Intent(context, AlvaVexPdfViewerActivity.class);
                                                intent.putExtras(AlvaVexPdfViewerActivity.createExtras(getPdfUrl(), null));
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                context.startActivity(intent);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Posted for every non-empty uri, whether UriHandler handled it, a
                        // fallback opened something, or nothing matched.
                        AnalyticsEvent analyticsEvent = new AnalyticsEvent();
                        analyticsEvent.mEventDescription = "Link Area";
                        analyticsEvent.mParameters.put("issue", issue);
                        analyticsEvent.mParameters.put("link", uri.toString());
                        EventBus.getDefault().post(analyticsEvent);
                    }
                }
            }
        }
    }

    /**
     * @see com.alvavex.svenbenny.mibkit.model.AbstractBlockItem#createView(android.content.Context)
     */
    @Override
    public View createView(final Context context) {

        // The view draws nothing itself, so the area stays invisible except for the debug tint or
        // a highlight fade.
        View v = new TappableView(context);
        if (DebugLog.enabled) {
            // Debug mode: Show clickable area with a transparent red background
            v.setBackgroundColor(0x22FF0000);
        }

        // Listeners are attached only for Tap, so for other triggers trigger() has to be called
        // from elsewhere.
        if (trigger == ClickableAreaTrigger.Tap) {
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    // The action runs first; the fade then goes from the highlight color to
                    // transparent over 2000 ms, so the area flashes and returns to invisible.
                    trigger(context);
                    if (getHighlightColor() != Color.TRANSPARENT) // no need to fade out a transparent highlight
                        ClickableAreaBlock.animateBackground(view, getHighlightColor(), Color.TRANSPARENT, 2000);
                }
            });

            v.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so the click listener does not also
                    // fire and trigger() is not called.
                    EventBus.getDefault().post(new LongPressEvent());
                    return true;
                }
            });
        }

        return v;
    }

    @Override
    public String toString() {

        // A null type prints as external.
        String str = "[type: " + (type == ClickableAreaType.INTERNAL ? "internal" : "external") + "], ";
        str += "allowExternalBrowser: " + allowExternalBrowser + ", ";
        str += "preview: " + preview + ", ";
        str += "shareUrl: " + shareUrl + ", ";
        str += "x: " + x + ", y: " + y + ", height: " + height + ", width: " + width + ", ";
        str += "uri: " + uri + ", trigger: " + trigger + ", highlightColor: " + highlightColor;

        return str;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }

    /**
     * An inner class, so each instance keeps a reference to its enclosing block; it adds no
     * drawing or touch logic of its own.
     */
    public class TappableView extends View {
        public TappableView(Context context) {
            this(context, null, 0);
        }

        public TappableView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }
    }

    /**
     * Interpolates each ARGB channel with ArgbEvaluator and reapplies one shared ColorDrawable on
     * every frame; for example, fading 0x80FFFF00 to transparent gives an alpha of about 0x40 at
     * animated fraction 0.5. A negative fadeTime leaves the animator's default duration.
     */
    public static void animateBackground(final View view, int fromColor, int toColor, int fadeTime) {
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            ColorDrawable cd = new ColorDrawable(fromColor);

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                cd.setColor((Integer) animator.getAnimatedValue());
                view.setBackgroundDrawable(cd);
            }

        });
        if (fadeTime >= 0)
            colorAnimation.setDuration(fadeTime);
        colorAnimation.start();
    }
}
