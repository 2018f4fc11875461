package app.editor;

/**
 * The outcome of checking or saving one contact editor.
 */
public enum SaveResult {
    SUCCESS,
    STR_FORMAT_ERROR,
    PHOTO_SIZE_ERROR,
    PHOTO_NO_SETTING,
    ADDRESS_LENGTH_ERROR
}
