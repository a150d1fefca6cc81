/*
 * Keeps four views of a Linphone call history in step: a flat list with one single-call
 * CustomCallLog per call, the same for missed calls only, and two grouped lists where neighbouring
 * calls with the same remote user name share one CustomCallLog. rebuild replaces all four from a
 * full history, addCall slots one new call into the existing lists, and the remove methods take a
 * call or a whole entry out of every list. The flat lists are kept sorted newest first by
 * mComparator, while addCall relies on the grouped lists keeping the order rebuild gave them. Each
 * entry in the flat missed list is the same object as its entry in the flat all-calls list, and
 * removal by CustomCallLog matches by identity, since equals is not overridden.
 */
package ru.beldavo.rtuprototype.core.misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.linphone.core.LinphoneCallLog;

import ru.beldavo.rtuprototype.common.Utils;

public class CombinedCallLog {

    /**
     * One single-call entry per call, sorted newest first; mPlainMissedCallLog holds the missed
     * subset as the very same objects.
     */
    private LinkedList<CustomCallLog> mPlainCallLog;
    private LinkedList<CustomCallLog> mPlainMissedCallLog;
    /**
     * Runs of neighbouring calls with one remote user name merged into one entry; mMissedCallLog
     * does the same over missed calls only.
     */
    private LinkedList<CustomCallLog> mCallLog;
    private LinkedList<CustomCallLog> mMissedCallLog;

    private final Comparator<CustomCallLog> mComparator = new Comparator<CustomCallLog>() {
        @Override
        public int compare(CustomCallLog lhs, CustomCallLog rhs) {
            // Orders newest first: compare(90, 100) gives delta 10, so 1, and 90 sorts after 100;
            // the sign is returned instead of casting the long delta to int, which could flip its
            // sign.
            long delta = rhs.getTimestamp() - lhs.getTimestamp();
            return delta > 0 ? 1 : (delta < 0 ? -1 : 0);
        }
    };

    /**
     * The lists are created before rebuild, so a null or empty history leaves four empty, usable
     * lists.
     */
    public CombinedCallLog(List<LinphoneCallLog> log) {
        mPlainCallLog = new LinkedList<>();
        mPlainMissedCallLog = new LinkedList<>();
        mCallLog = new LinkedList<>();
        mMissedCallLog = new LinkedList<>();
        rebuild(log);
    }

    public CombinedCallLog() {
        this(null);
    }

    /**
     * Walks the history in the given order, groups runs of calls, then swaps the results into the
     * fields. A null or empty history returns early and keeps whatever the lists held before; only
     * clear() empties them.
     */
    public void rebuild(List<LinphoneCallLog> log) {

        // don't do anything if list is empty or null
        if (log == null || log.isEmpty())
            return;

        LinkedList<CustomCallLog> tmpPlainLog = new LinkedList<>();
        LinkedList<CustomCallLog> tmpPlainMissedLog = new LinkedList<>();
        LinkedList<CustomCallLog> tmpLog = new LinkedList<>();
        LinkedList<CustomCallLog> tmpMissedLog = new LinkedList<>();
        // Each grouped list starts with one empty group for the first call to fill; the all-calls
        // one is always filled because the history is non-empty here.
        CustomCallLog customCallLog = new CustomCallLog();
        CustomCallLog customMissedCallLog = new CustomCallLog();

        tmpLog.add(customCallLog);
        tmpMissedLog.add(customMissedCallLog);

        // this loop takes CustomCallLog, creates and populates CallLog list and MissedCallLog list, resets CustomCallLog if current List element differs from tmpCustomCallLog's remote number
        for (LinphoneCallLog callLog : log) {
            // populate plain calllog for quick access
            CustomCallLog plainCallLog = new CustomCallLog();
            plainCallLog.addCall(callLog);
            tmpPlainLog.add(plainCallLog);

            // A call extends the current group when Utils matches its remote name to the group's,
            // otherwise it starts a new group: names A, A, B, A give groups [A A], [B], [A].
            if (customCallLog.isEmpty()) {
                customCallLog.addCall(callLog);
            } else {
                String username = customCallLog.getRemoteClearUserName();
                if (Utils.isRemoteClearUserNameMatches(callLog, username)) {
                    // CustomCallLog.addCall inserts at index 0, so within a group later history
                    // entries come first.
                    customCallLog.addCall(callLog);
                } else {
                    customCallLog = new CustomCallLog();
                    customCallLog.addCall(callLog);
                    tmpLog.add(customCallLog);
                }
            }

            // Missed grouping runs over missed calls only, so answered calls between them don't
            // split it: missed A, answered B, missed A form one missed group.
            if (Utils.isMissed(callLog)) {
                // populate plain calllog for quick access
                tmpPlainMissedLog.add(plainCallLog);

                if (customMissedCallLog.isEmpty()) {
                    customMissedCallLog.addCall(callLog);
                } else {
                    String username = customMissedCallLog.getRemoteClearUserName();
                    if (Utils.isRemoteClearUserNameMatches(callLog, username)) {
                        customMissedCallLog.addCall(callLog);
                    } else {
                        customMissedCallLog = new CustomCallLog();
                        customMissedCallLog.addCall(callLog);
                        tmpMissedLog.add(customMissedCallLog);
                    }
                }
            }
        }

        // With no missed call in the history the placeholder stays empty and is dropped, leaving
        // the missed list empty.
        if (customMissedCallLog.isEmpty()) {
            tmpMissedLog.remove(customMissedCallLog);
        }

        // Groups were appended in history order; reversing puts the group built from the last
        // history entries first.
        Collections.reverse(tmpLog);
        Collections.reverse(tmpMissedLog);

        // The fields are cleared and refilled rather than replaced, so read-only views already
        // handed out by the getters show the new contents.
        mCallLog.clear();
        mMissedCallLog.clear();

        mCallLog.addAll(tmpLog);
        mMissedCallLog.addAll(tmpMissedLog);

        tmpLog.clear();
        tmpMissedLog.clear();

        mPlainCallLog.clear();
        mPlainMissedCallLog.clear();

        mPlainCallLog.addAll(tmpPlainLog);
        mPlainMissedCallLog.addAll(tmpPlainMissedLog);

        // Collections.sort is stable, so entries with equal timestamps keep their history order.
        Collections.sort(mPlainCallLog, mComparator);
        Collections.sort(mPlainMissedCallLog, mComparator);

        tmpPlainLog.clear();
        tmpMissedLog.clear();
    }

    /**
     * Read-only views over the live fields: they follow later rebuild, addCall and remove calls
     * but reject changes from the caller.
     */
    public List<CustomCallLog> getRawCallLog() {
        return Collections.unmodifiableList(mPlainCallLog);
    }

    public List<CustomCallLog> getRawMissedCallLog() {
        return Collections.unmodifiableList(mPlainMissedCallLog);
    }

    public List<CustomCallLog> getCallLog() {
        return Collections.unmodifiableList(mCallLog);
    }

    public List<CustomCallLog> getMissedCallLog() {
        return Collections.unmodifiableList(mMissedCallLog);
    }

    /**
     * Needed to empty the lists, since rebuild ignores an empty history.
     */
    public void clear() {
        mCallLog.clear();
        mMissedCallLog.clear();
        mPlainCallLog.clear();
        mPlainMissedCallLog.clear();
    }

    /**
     * Slots the call into the grouped list by timestamp and appends one single-call entry to the
     * flat list, then re-sorts; a missed call also goes into both missed lists, sharing that flat
     * entry as rebuild does. A null call is ignored.
     */
    public void addCall(LinphoneCallLog newCall) {

        if (newCall == null)
            return;

        CustomCallLog customLog = new CustomCallLog();
        customLog.addCall(newCall);

        addCall(newCall, mCallLog);

        // append to the end of list
        mPlainCallLog.add(customLog);
        // The new entry is appended and the sort is stable, so on a timestamp tie it lands after
        // the existing equal entries.
        Collections.sort(mPlainCallLog, mComparator);

        if (Utils.isMissed(newCall)) {
            addCall(newCall, mMissedCallLog);

            // append to the end of list
            mPlainMissedCallLog.add(customLog);
            Collections.sort(mPlainMissedCallLog, mComparator);
        }
    }


    public void removeRecords(List<CustomCallLog> calls) {
        for (CustomCallLog call : calls) {
            removeRecord(call);
        }
    }

    public void removeLinphoneRecords(List<LinphoneCallLog> calls){
        for (LinphoneCallLog call : calls){
            removeRecord(call);
        }
    }

    /**
     * Removes this exact object from all four lists; a grouped entry and a flat entry holding the
     * same call are different objects, so each needs its own reference.
     */
    public void removeRecord(CustomCallLog call) {
        removeCallLog(call);
        removeMissedCallLog(call);
    }

    /**
     * Takes one call out of all four lists; entries left with no calls are then dropped
     * everywhere.
     */
    public void removeRecord(LinphoneCallLog call) {
        removeRecord(call, mCallLog);
        removeRecord(call, mPlainCallLog);
        removeRecord(call, mMissedCallLog);
        removeRecord(call, mPlainMissedCallLog);
    }

    public void removeCallLog(CustomCallLog call) {
        mCallLog.remove(call);
        mPlainCallLog.remove(call);
    }

    /**
     * findCall compares only remote numbers, so it narrows the search to entries of the call's
     * number and removeCall takes the call out of whichever holds it. Emptied entries are
     * collected and removed after the loop, because removeRecord(CustomCallLog) changes this list
     * and would break the running iterator.
     */
    public void removeRecord(LinphoneCallLog call, List<CustomCallLog> list) {
        List<CustomCallLog> empty = new ArrayList<>();
        Iterator<CustomCallLog> iterator = list.iterator();
        while (iterator.hasNext()) {
            CustomCallLog log = iterator.next();
            if (log.findCall(call)) {
                log.removeCall(call);
                if (log.getCallsCount() == 0) {
                    empty.add(log);
                }
            }
        }
        iterator = empty.iterator();
        while (iterator.hasNext()) {
            CustomCallLog log = iterator.next();
            removeRecord(log);
        }
    }

    public void removeMissedCallLog(CustomCallLog call) {
        mMissedCallLog.remove(call);
        mPlainMissedCallLog.remove(call);
    }

    /**
     * Expects groups newest first with each group's calls newest first, a group's timestamp being
     * its first call's. The call joins a same-name neighbouring group, starts its own group, or
     * splits a group it falls inside, so equal names stay grouped.
     */
    private void addCall(LinphoneCallLog newCall, LinkedList<CustomCallLog> calls) {
        if (calls.isEmpty()) {
            // if source calllog is empty add this call and return
            CustomCallLog customCallLog = new CustomCallLog();
            customCallLog.addCall(newCall);
            calls.add(customCallLog);
            return;
        }

        // this loop tries to find place for new call
        for (int i = 0; i < calls.size(); i++) {

            CustomCallLog customCallLog = calls.get(i);
            CustomCallLog prevCustomCallLog = null;

            String nextUserName = customCallLog.getRemoteClearUserName();
            String prevUserName;

            // if new call is newer than the existing item in collection, or as new (a tie goes first)
            if (newCall.getTimestamp() >= customCallLog.getTimestamp()) {
                prevUserName = null;
                if (i > 0) {
                    prevCustomCallLog = calls.get(i - 1);
                    prevUserName = prevCustomCallLog.getRemoteClearUserName();
                }
                // current item
                if (Utils.isRemoteClearUserNameMatches(newCall, nextUserName)) {
                    customCallLog.addCall(0, newCall);
                    // previous item
                } else if (i > 0 && Utils.isRemoteClearUserNameMatches(newCall, prevUserName)) {
                    // The loop passed the previous group, so the call is older than all of its
                    // calls and goes at its end.
                    prevCustomCallLog.addCall(prevCustomCallLog.getCallsCount(), newCall);
                    // else - no item in the same time period has the same remote num - make a separate one
                } else {
                    CustomCallLog newCustomCallLog = new CustomCallLog();
                    newCustomCallLog.addCall(newCall);
                    calls.add(i, newCustomCallLog);
                }
                break;
            }

            // Reached when the call is older than this group's newest call; if it is not older
            // than its oldest, it falls inside the group.
            if (newCall.getTimestamp() <= customCallLog.getCall(0).getTimestamp() && newCall.getTimestamp() >= customCallLog.getCall(customCallLog.getCallsCount() - 1).getTimestamp()) {
                // default case - we need to check in list
                for (int j = 1; j < customCallLog.getCallsCount(); j++) {
                    LinphoneCallLog linphoneCallLog = customCallLog.getCall(j);
                    LinphoneCallLog previousLinphoneCallLog = customCallLog.getCall(j - 1);

                    // check only if newCall is in range of current item in list
                    // not newer than the previous call and not older than the current one
                    if (newCall.getTimestamp() <= previousLinphoneCallLog.getTimestamp() && newCall.getTimestamp() >= linphoneCallLog.getTimestamp()) {
                        // same number as current item in list
                        if (Utils.isRemoteClearUserNameMatches(newCall, nextUserName)) {
                            customCallLog.addCall(j, newCall);
                        } else {
                            // we divide current item on two parts so we can insert new one in formed gap
                            CustomCallLog upCustomLog = new CustomCallLog();
                            CustomCallLog middleCustomLog = new CustomCallLog();
                            CustomCallLog downCustomLog = new CustomCallLog();

                            if (j == 1) {
                                upCustomLog.addCall(customCallLog.getCalls().get(0));
                            } else {
                                upCustomLog = CustomCallLog.createFromList(customCallLog.getCalls().subList(0, j));
                            }

                            middleCustomLog.addCall(newCall);

                            if (j == customCallLog.getCallsCount() - 1) {
                                downCustomLog.addCall(customCallLog.getCalls().get(j));
                            } else {
                                downCustomLog = CustomCallLog.createFromList(customCallLog.getCalls().subList(j, customCallLog.getCallsCount()));
                            }

                            // Example: group [A 100, 90] and a call from B at 95 (j = 1) become [A
                            // 100], [B 95], [A 90]; the three inserts at i shift the old group to
                            // i + 3, where it is removed.
                            calls.add(i, upCustomLog);
                            calls.add(i + 1, middleCustomLog);
                            calls.add(i + 2, downCustomLog);
                            calls.remove(i + 3);
                        }
                        break;
                    }
                }
                break;
            }

            // if new call is older than last item in collection - add it to the end of the list
            if (i == calls.size() - 1) {
                // same number as last item in list
                if (Utils.isRemoteClearUserNameMatches(newCall, nextUserName)) {
                    // Older than every group, so it becomes the oldest call of the last group when
                    // the name matches.
                    customCallLog.addCall(customCallLog.getCallsCount(), newCall);
                    // make new entry in list
                } else {
                    CustomCallLog newCustomCallLog = new CustomCallLog();
                    newCustomCallLog.addCall(newCall);
                    calls.addLast(newCustomCallLog);
                }
                break;
            }
        }
    }
}
