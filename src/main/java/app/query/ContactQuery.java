/*
 * Builds the URI and the selection for a query of aggregated contacts. Setters on an instance from
 * create() record an id list, a search text and a favourites flag; getUri and getSelection derive
 * the request from them each time they are called. The search text picks the URI, while the ids
 * and the starred state go into the WHERE text.
 */
package app.query;

import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;

import java.util.List;

/**
 * Query of the aggregated contacts: which URI to read (the filter URI for a search text) and
 * which rows to keep (listed ids, favorites).
 */
public class ContactQuery {

    private List contactIds;
    private String filter;
    private boolean favoritesOnly;

    private ContactQuery() {
    }

    public static ContactQuery create() {
        return new ContactQuery();
    }

    public void setContactIds(List ids) {
        contactIds = ids;
    }

    public void setFilter(String text) {
        filter = text;
    }

    public ContactQuery setFavorite(Boolean favorite) {
        // A null or FALSE argument clears the flag; only Boolean.TRUE sets it.
        favoritesOnly = Boolean.TRUE.equals(favorite);
        return this;
    }

    public ContactQuery setFavoritesOnly(boolean favorite) {
        favoritesOnly = favorite;
        return this;
    }

    public Uri getUri() {
        if (TextUtils.isEmpty(filter)) {
            return Contacts.CONTENT_URI;
        }
        // The search text is URI-encoded and appended as a path segment, so "a b" becomes "a%20b"
        // under CONTENT_FILTER_URI.
        return Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(filter));
    }

    /** The conditions joined by AND, or null when there is none. */
    public String getSelection() {
        StringBuilder builder = new StringBuilder();
        if (contactIds != null && !contactIds.isEmpty()) {
            StringBuilder ids = new StringBuilder();
            for (Object id : contactIds) {
                if (ids.length() > 0) {
                    ids.append(",");
                }
                // Each id is turned into text and parsed as a long, so the list may hold Long,
                // Integer or numeric strings. A non-numeric entry throws NumberFormatException,
                // and only parsed numbers reach the SQL.
                ids.append(Long.parseLong(String.valueOf(id)));
            }
            builder.append(Contacts._ID).append(" IN (").append(ids).append(")");
        }
        if (favoritesOnly) {
            append(builder, Contacts.STARRED + " = 1");
        }
        // Ids [3, 7] with favourites give "_id IN (3,7) AND starred = 1". No ids and no favourites
        // give null, which selects every row.
        return builder.length() == 0 ? null : builder.toString();
    }

    private static void append(StringBuilder builder, String condition) {
        if (builder.length() > 0) {
            builder.append(" AND ");
        }
        builder.append(condition);
    }
}
