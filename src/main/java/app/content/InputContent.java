/*
 * Wraps an InputContentInfo, received as a plain Object, behind a private interface and forwards
 * the content URI, description, link URI and permission request to it. wrap returns null for null
 * input. Any other object that is not an InputContentInfo fails with a ClassCastException when the
 * wrapper is built. unwrap hands back the same underlying object.
 */
package app.content;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

public final class InputContent {

    /**
     * Private seam between the public wrapper and its one implementation, so callers only ever
     * handle InputContent.
     */
    private interface InputContentApi {

        Uri getContentUri();

        ClipDescription getDescription();

        Uri getLinkUri();

        Object unwrap();

        void requestPermission();
    }

    public static InputContent wrap(Object inputContentInfo) {
        if (inputContentInfo == null) {
            return null;
        }
        return new InputContent(new InputContentInfoImpl(inputContentInfo));
    }

    private final InputContentApi impl;

    private static final class InputContentInfoImpl implements InputContentApi {

        final InputContentInfo info;

        InputContentInfoImpl(Object inputContentInfo) {
            info = (InputContentInfo) inputContentInfo;
        }

        @Override
        public Uri getContentUri() {
            return info.getContentUri();
        }

        @Override
        public ClipDescription getDescription() {
            return info.getDescription();
        }

        @Override
        public Uri getLinkUri() {
            return info.getLinkUri();
        }

        @Override
        public void requestPermission() {
            info.requestPermission();
        }

        @Override
        public Object unwrap() {
            return info;
        }
    }

    private InputContent(InputContentApi impl) {
        this.impl = impl;
    }

    public Uri getContentUri() {
        return impl.getContentUri();
    }

    public ClipDescription getDescription() {
        return impl.getDescription();
    }

    public Uri getLinkUri() {
        return impl.getLinkUri();
    }

    public void requestPermission() {
        impl.requestPermission();
    }

    public Object unwrap() {
        return impl.unwrap();
    }
}
