package app.account;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import account.model.GroupColumns;

/**
 * The server's groups on the device, split by type (Private, Share, Customer) and keyed by the
 * server's group id, for the contacts written during a sync. Groups still listed at the end of a
 * sync were not reported by the server.
 */
public class ContactSink {

    private final SparseArray privateGroups;
    private final SparseArray shareGroups;
    private final SparseArray customerGroups;

    public ContactSink(SparseArray privateGroups, SparseArray shareGroups, SparseArray customerGroups) {
        this.privateGroups = privateGroups;
        this.shareGroups = shareGroups;
        this.customerGroups = customerGroups;
    }

    public GroupColumns findPrivateGroup(Integer groupId) {
        return find(privateGroups, groupId);
    }

    public GroupColumns findShareGroup(Integer groupId) {
        return find(shareGroups, groupId);
    }

    public GroupColumns findCustomerGroup(Integer groupId) {
        return find(customerGroups, groupId);
    }

    public void removePrivateGroup(Integer groupId) {
        remove(privateGroups, groupId);
    }

    public void removeShareGroup(Integer groupId) {
        remove(shareGroups, groupId);
    }

    public void removeCustomerGroup(Integer groupId) {
        remove(customerGroups, groupId);
    }

    /** Every group still held, of the three types. */
    public List getGroups() {
        List<GroupColumns> groups = new ArrayList<>();
        for (SparseArray map : new SparseArray[] {privateGroups, shareGroups, customerGroups}) {
            for (int i = 0; i < map.size(); i++) {
                groups.add((GroupColumns) map.valueAt(i));
            }
        }
        return groups;
    }

    private static GroupColumns find(SparseArray map, Integer groupId) {
        return groupId == null ? null : (GroupColumns) map.get(groupId.intValue());
    }

    private static void remove(SparseArray map, Integer groupId) {
        if (groupId != null) {
            map.remove(groupId.intValue());
        }
    }
}
