/*
 * Maps each KanaCharClass section to the position of the first contact in that section, so a
 * sorted contact list can jump to a section. The map is built in one of two ways: on the calling
 * thread from a ContactData list by buildIndex, or on a single-thread executor by ContactLoader or
 * GroupLoader reading a cursor. Every build holds the shared lock, folds digit classes into MARK,
 * and then points empty sections at the next filled one. Starting a build cancels a pending
 * background one, and getSectionPosition answers only once state reads READY.
 */
package app.contact;

import account.model.ContactRow;
import account.model.DataRow;

import android.database.Cursor;

import app.data.ContactsManager;
import app.log.StringUtils.KanaCharClass;
import app.query.ContactQuery;
import app.query.ContactSelectionBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ContactIndex {

    /**
     * NONE before any build or after a cancel, CREATING while a background load is queued or
     * running, and READY once a build has finished its map.
     */
    public static enum IndexState {
       NONE,
       CREATING,
       READY
    }

    /**
     * Replaced by a new HashMap at the start of every build; the values are list indices or cursor
     * row positions.
     */
    private Map sectionIndex;
    private IndexState state;
    /**
     * The latest background loads, used for cancelling and for each loader's non-null check; they
     * are never reset to null.
     */
    private Future loadTask, groupLoadTask;
    /**
     * Held for the whole of every build, so two builds never write sectionIndex at the same time.
     */
    private final Object lock;
    ExecutorService executor;

    public ContactIndex() {
        sectionIndex = null;

        state = IndexState.NONE;
        loadTask = null;
        groupLoadTask = null;
        lock = new Object();
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Does nothing unless state is CREATING. cancel(true) interrupts a running loader, which stops
     * at its next per-row sleep, and a task still queued never runs. Setting NONE then makes
     * getSectionPosition return null until a later build finishes.
     */
    public void cancelPending() {
        if (state.equals(IndexState.CREATING)) {
            if (loadTask != null)
                loadTask.cancel(true);
            if (groupLoadTask != null)
                groupLoadTask.cancel(true);
            state = IndexState.NONE;
        }
    }

    public void loadContacts(ContactQuery query) {
        // State becomes CREATING before the submit, so a cancelPending call made right after this
        // method can cancel the new task.
        cancelPending();
        state = IndexState.CREATING;
        // Submitting under lock makes the loader's run, which also takes lock, wait until loadTask
        // has been assigned, so its loadTask != null check sees this task.
        synchronized (lock) {
            loadTask = executor.submit(new ContactLoader(query));
        }
    }

    public void loadGroups(ContactSelectionBuilder query) {
        cancelPending();
        state = IndexState.CREATING;
        synchronized (lock) {
            groupLoadTask = executor.submit(new GroupLoader(query));
        }
    }

    /**
     * Builds synchronously, uses list indices as positions and goes straight to READY. A null list
     * still yields a full map in which every non-digit class points to 0.
     */
    public void buildIndex(List list) {
        cancelPending();
        synchronized (lock) {
            sectionIndex = new HashMap();
            if (list != null) {
                KanaCharClass last = null;
                Integer current = 0;
                Iterator i1 = list.iterator();
                while (i1.hasNext()) {
                    ContactData data = (ContactData) i1.next();
                    KanaCharClass matched = KanaCharClass.findFirstMatch(last, data.name.getPhoneticName());
                    if (matched != null) {
                        // digits share the MARK section
                        KanaCharClass useValue = null;
                        // Example: if items 0 to 4 match DIGIT_3, X, X, Y and nothing, the map
                        // gets MARK 0, X 1 and Y 3. Item 4 adds nothing because MARK is already
                        // set, and current still advances so positions stay equal to list indices.
                        if ((matched.ordinal() < KanaCharClass.DIGIT_0.ordinal()) || (matched.ordinal() > KanaCharClass.DIGIT_9.ordinal())) 
                            useValue = matched;
                        else
                            useValue = KanaCharClass.MARK;
                        if (sectionIndex.get(useValue) == null)
                            sectionIndex.put(useValue, current);
                        last = matched;
                    } else if (sectionIndex.get(KanaCharClass.MARK) == null)
                        sectionIndex.put(KanaCharClass.MARK, current);
                    current++;
                }
            }
            // sections without entries point to the next section that has one
            ArrayList e = new ArrayList();
            // DIGIT_0 to DIGIT_9 are skipped because they never get keys. e collects classes that
            // have no position until the next class that has one; for enum order P, Q, R with only
            // R at 12, both P and Q get 12.
            Iterator i = Arrays.asList(KanaCharClass.values()).iterator();
            while (i.hasNext()) {
                KanaCharClass ch = (KanaCharClass) i.next();
                if ((ch.ordinal() < KanaCharClass.DIGIT_0.ordinal()) || (ch.ordinal() > KanaCharClass.DIGIT_9.ordinal())) {
                    Integer currentValue = (Integer) sectionIndex.get(ch);
                    if (currentValue == null)
                        e.add(ch);
                    else {
                        Iterator i2 = e.iterator();
                        while (i2.hasNext()) {
                            KanaCharClass nextChar = (KanaCharClass) i2.next();
                            sectionIndex.put(nextChar, currentValue);
                        }
                        e.clear();
                    }
                }
            }
            // Classes after the last filled one point to the final index, which is 19 for a
            // 20-item list, or to 0 for a null list.
            if (e.size() > 0) {
                Iterator i2 = e.iterator();
                while (i2.hasNext()) {
                    KanaCharClass nextChar = (KanaCharClass) i2.next();
                    sectionIndex.put(nextChar, (list == null) ? 0 : list.size() - 1);
                }
            }
            state = IndexState.READY;
        }
    }

    /**
     * Returns null until a build has set READY. Otherwise it returns the stored position, or 0 for
     * a missing key; missing keys include DIGIT_0 to DIGIT_9, since no build stores them.
     */
    public Integer getSectionPosition(KanaCharClass value) {
        if (!state.equals(IndexState.READY)) 
            return null;
        Integer val = ((sectionIndex != null) ? (Integer) sectionIndex.get(value) : null);
        if (val == null)
            val = Integer.valueOf(0);
        return val;
    }

    /**
     * Submitted by loadContacts; run() executes on the executor's worker thread, which is the
     * thread that cancel(true) interrupts.
     */
    private class ContactLoader extends Thread {
        ContactQuery query;

        public ContactLoader(ContactQuery q) {
            query = q;
        }

        @Override
        public void run() {
            KanaCharClass last = null;
            synchronized (lock) {
                // Catches a cancel that arrived while this task waited for lock: the interrupt
                // flag is already set, so no cursor is opened.
                if (loadTask != null && !Thread.currentThread().isInterrupted()) {
                    Cursor cursor = ContactsManager.getInstance().getContactCursor(query);
                    try {
                        Integer current = 0;
                        sectionIndex = new HashMap();
                        if (cursor != null) {
                             while (cursor.moveToNext()) {
                                // Thread.sleep throws InterruptedException once the worker is
                                // interrupted. That jumps to the empty catch, skips the gap
                                // filling and READY, and leaves state as cancelPending set it; the
                                // cursor is still closed in finally.
                                Thread.sleep(1L);
                                String s = ContactRow.getSortKey(cursor);
                                KanaCharClass c = KanaCharClass.findFirstMatch(last, s);
                                if (c != null) {
                                    // Digit rows go under MARK and, unlike in GroupLoader, leave
                                    // last unchanged, so only non-digit matches are passed to the
                                    // next findFirstMatch.
                                    if ((c.ordinal() >= KanaCharClass.DIGIT_0.ordinal()) && (c.ordinal() <= KanaCharClass.DIGIT_9.ordinal())) 
                                        c = KanaCharClass.MARK;
                                    else
                                        last = c;
                                    if (sectionIndex.get(c) == null) 
                                        sectionIndex.put(c, current); 
                                } else if (sectionIndex.get(KanaCharClass.MARK) == null) 
                                    sectionIndex.put(KanaCharClass.MARK, current);
                                current++; 
                            }
                        }
                        ArrayList e = new ArrayList();
                        Iterator i = Arrays.asList(KanaCharClass.values()).iterator();
                        while (i.hasNext()) {
                            KanaCharClass ch = (KanaCharClass) i.next();
                            if ((ch.ordinal() < KanaCharClass.DIGIT_0.ordinal()) || (ch.ordinal() > KanaCharClass.DIGIT_9.ordinal())) {
                                Integer nextValue = (Integer) sectionIndex.get(ch);
                                if (nextValue == null) 
                                    e.add(ch);
                                else {                                     
                                    Iterator i2 = e.iterator();
                                    while (i2.hasNext()) {
                                        KanaCharClass nextChar = (KanaCharClass) i2.next();
                                        sectionIndex.put(nextChar, nextValue);
                                    }
                                    e.clear();
                                }
                            }
                        }
                        if (e.size() > 0) {
                            Iterator i2 = e.iterator();
                            while (i2.hasNext()) {
                                KanaCharClass nextChar = (KanaCharClass) i2.next();
                                // Positions here are cursor rows, so trailing classes get
                                // getCount() - 1, or 0 when no cursor was returned.
                                sectionIndex.put(nextChar, (cursor == null) ? 0 : cursor.getCount() - 1);
                            }
                        }
                        state = IndexState.READY;
                    } catch (InterruptedException ex) {
                    } finally {
                        if (cursor != null) 
                            cursor.close();
                     }
                 }
            }
        }
    }

    /**
     * Same build as ContactLoader, but over the group sort cursor from loadGroups, reading DataRow
     * sort keys and gated on groupLoadTask.
     */
    private class GroupLoader extends Thread {
        ContactSelectionBuilder query;

        public GroupLoader(ContactSelectionBuilder q) {
            query = q;
        }

        @Override
        public void run() {
            KanaCharClass last = null;
            synchronized (lock) {
                if (groupLoadTask != null && !Thread.currentThread().isInterrupted()) {
                    Cursor cursor = ContactsManager.getInstance().getContactsSortCursor(query);
                    try {
                        Integer current = 0;
                        sectionIndex = new HashMap();
                        if (cursor != null) {
                             while (cursor.moveToNext()) {
                                Thread.sleep(1L);
                                String s = DataRow.getSortKey(cursor);
                                KanaCharClass c = KanaCharClass.findFirstMatch(last, s);
                                if (c != null) {
                                    KanaCharClass useValue = c;
                                    if ((c.ordinal() >= KanaCharClass.DIGIT_0.ordinal()) && (c.ordinal() <= KanaCharClass.DIGIT_9.ordinal())) 
                                        useValue = KanaCharClass.MARK;
                                    if (sectionIndex.get(useValue) == null) 
                                        sectionIndex.put(useValue, current); 
                                    // Here last is updated for every match, digits included, even
                                    // though digit rows are stored under MARK.
                                    last = c;
                                } else if (sectionIndex.get(KanaCharClass.MARK) == null) 
                                    sectionIndex.put(KanaCharClass.MARK, current);
                                current++; 
                            }
                        }
                        ArrayList e = new ArrayList();
                        Iterator i = Arrays.asList(KanaCharClass.values()).iterator();
                        while (i.hasNext()) {
                            KanaCharClass ch = (KanaCharClass) i.next();
                            if ((ch.ordinal() < KanaCharClass.DIGIT_0.ordinal()) || (ch.ordinal() > KanaCharClass.DIGIT_9.ordinal())) {
                                Integer nextValue = (Integer) sectionIndex.get(ch);
                                if (nextValue == null) 
                                    e.add(ch);
                                else {                                     
                                    Iterator i2 = e.iterator();
                                    while (i2.hasNext()) {
                                        KanaCharClass nextChar = (KanaCharClass) i2.next();
                                        sectionIndex.put(nextChar, nextValue);
                                    }
                                    e.clear();
                                }
                            }
                        }
                        if (e.size() > 0) {
                            Iterator i2 = e.iterator();
                            while (i2.hasNext()) {
                                KanaCharClass nextChar = (KanaCharClass) i2.next();
                                sectionIndex.put(nextChar, (cursor == null) ? 0 : cursor.getCount() - 1);
                            }
                        }
                        state = IndexState.READY;
                    } catch (InterruptedException ex) {
                    } finally {
                        if (cursor != null) 
                            cursor.close();
                     }
                 }
            }
        }
    }
}
