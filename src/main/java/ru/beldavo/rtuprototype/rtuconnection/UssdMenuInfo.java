/*
 * Builds a menu tree from XML and carries it between Android components as a Parcelable. The tree
 * is a default language plus an ordered tree of groups and commands, each with titles keyed by
 * language. Mapper.map walks the XML and builds commands and nested groups recursively. It sorts
 * every level by its order value, then calls validate, which removes invalid items and marks the
 * menu invalid when no default language or no item remains. Each item keeps a reference to its
 * UssdMenuInfo, which title lookup and validation read, so that reference must be set before
 * either is used.
 */
package ru.beldavo.rtuprototype.rtuconnection;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.XmlParser;
import ru.beldavo.rtuprototype.common.XmlUtils;

public class UssdMenuInfo implements Parcelable {

    /**
     * Reads fields in the same order writeToParcel writes them: validity byte, default language,
     * then the item list; passing a class loader lets readList find the UssdMenuCommand and
     * UssdMenuGroup CREATORs for each element.
     */
    public static final Creator<UssdMenuInfo> CREATOR = new Creator<UssdMenuInfo>() {
        @Override
        public UssdMenuInfo createFromParcel(Parcel source) {
            boolean isValid;
            UssdMenuInfo ussdMenuInfo = new UssdMenuInfo();
            // Any non-zero byte counts as valid, matching the 1 or 0 written by writeToParcel.
            isValid = (source.readByte() != 0);
            ussdMenuInfo.mIsValid = isValid;
            ussdMenuInfo.mDefaultLanguage = source.readString();
            // Items come back without their owning menu or parent group, because neither is
            // written to the parcel; the owning menu is set again below.
            source.readList(ussdMenuInfo.mItems, getClass().getClassLoader());
            attachMenuInfo(ussdMenuInfo.mItems, ussdMenuInfo);
            return ussdMenuInfo;
        }

        @Override
        public UssdMenuInfo[] newArray(int size) {
            return new UssdMenuInfo[size];
        }
    };
    /**
     * Sorts by ascending order using comparisons instead of subtraction, because items without an
     * order attribute hold Integer.MAX_VALUE: for -5 against MAX_VALUE, -5 - 2147483647 overflows
     * to a positive number, while this returns -1. Collections.sort is stable, so equal orders
     * keep their XML order.
     */
    public static final Comparator<UssdMenuItem> ORDER_COMPARATOR = new Comparator<UssdMenuItem>() {
        @Override
        public int compare(UssdMenuItem lhs, UssdMenuItem rhs) {
            return (lhs.getOrder() < rhs.getOrder() ? -1 : (lhs.getOrder() > rhs.getOrder() ? 1 : 0));
        }
    };

    //<editor-fold desc="data members">
    private String mDefaultLanguage;
    /**
     * Top-level items, sorted by order once map finishes; getRootGroup treats the first one as the
     * root.
     */
    private ArrayList<UssdMenuItem> mItems = new ArrayList<UssdMenuItem>();
    /**
     * Starts true and only validate sets it to false; nothing sets it back to true.
     */
    private boolean mIsValid = true;
    //</editor-fold>

    //<editor-fold desc="getter(s)">
    public String getDefaultLanguage() {
        return mDefaultLanguage;
    }

    /**
     * The wrapper is a read-only view, so later changes to mItems show through it.
     */
    public List<UssdMenuItem> getItems() {
        //noinspection unchecked
        return Collections.unmodifiableList(mItems);
    }

    /**
     * Returns the lowest-order top-level item, or null when there are none; asGroup throws
     * IllegalArgumentException if that item is a command.
     */
    public UssdMenuGroup getRootGroup() {
        return (getItems().isEmpty() ? null : getItems().get(0).asGroup());
    }

    public boolean isValid() {
        return mIsValid;
    }
    //</editor-fold>

    //<editor-fold desc="Parcelable-related members">
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(mIsValid?(byte)1:(byte)0);
        dest.writeString(mDefaultLanguage);
        // Each element is Parcelable, so writeList records its class name along with its data, and
        // reading picks the matching subclass CREATOR.
        dest.writeList(mItems);
    }

    /**
     * Walks groups recursively, setting only mMenuInfo; mParentGroup is left untouched.
     */
    private static void attachMenuInfo(List<UssdMenuItem> items, UssdMenuInfo menuInfo) {
        for (UssdMenuItem item : items) {
            item.mMenuInfo = menuInfo;
            if (item instanceof UssdMenuGroup) {
                attachMenuInfo(((UssdMenuGroup) item).mItems, menuInfo);
            }
        }
    }


    //</editor-fold>

    //<editor-fold desc="method(s)">
    protected void validate() {
        // check default language
        if (null == mDefaultLanguage || mDefaultLanguage.isEmpty()) {
            // Items are not validated in this branch, since their checks compare title keys
            // against the default language.
            RtuLog.e("UssdMenuInfo: default language is not set");
            mIsValid = false;
        } else {
            // remove commands / groups w/o values
            final ListIterator<UssdMenuItem> iterator = mItems.listIterator();
            while (iterator.hasNext()) {
                final UssdMenuItem item = iterator.next();
                item.validate();
                if (!item.isValid()) {
                    iterator.remove();
                }
            }

            // validate result list is not empty
            if (mItems.isEmpty()) {
                RtuLog.e("UssdMenuInfo: no items");
                mIsValid = false;
            }
        }
    }
    //</editor-fold>

    static public abstract class UssdMenuItem {
        /**
         * Generated per instance and not written to the parcel, so an unparcelled copy gets a
         * different GUID.
         */
        protected final String mGuid = UUID.randomUUID().toString();
        /**
         * Sort key; Integer.MAX_VALUE when the XML gives no usable order, placing such items last.
         */
        protected int mOrder;
        /**
         * Maps a language code to the title in that language.
         */
        protected HashMap<String, String> mTitles = new HashMap<String, String>();
        /**
         * Owning menu; getTitle() and validate dereference it, so it must be set before either
         * runs.
         */
        protected UssdMenuInfo mMenuInfo;
        /**
         * Set only in UssdMenuGroup.validate, so it is null for top-level items.
         */
        protected UssdMenuGroup mParentGroup;
        protected boolean mIsValid = true;

        //<editor-fold desc="getter(s)">
        public String getGuid() {
            return mGuid;
        }

        public int getOrder() {
            return mOrder;
        }

        /**
         * Falls back to the default-language title: with titles {en: Balance} and default en,
         * getTitle("de") returns Balance.
         */
        public String getTitle(String language) {
            String res = mTitles.get(language);
            return (null == res ? getTitle(): res);
        }

        /**
         * Returns null when there is no title in the default language; validate marks such items
         * invalid.
         */
        public String getTitle() {
            return mTitles.get(mMenuInfo.getDefaultLanguage());
        }

        public final UssdMenuGroup getParentGroup() {
            return mParentGroup;
        }

        public boolean isValid() {
            return mIsValid;
        }

        public boolean isCommand() {
            return this instanceof UssdMenuCommand;
        }

        public boolean isGroup() {
            return this instanceof UssdMenuGroup;
        }

        public UssdMenuCommand asCommand() {
            if (!(this instanceof UssdMenuCommand)) {
                throw new IllegalArgumentException("Can't process current item as command");
            }
            return (UssdMenuCommand)this;
        }

        public UssdMenuGroup asGroup() {
            if (!(this instanceof UssdMenuGroup)) {
                throw new IllegalArgumentException("Can't process current item as group");
            }
            return (UssdMenuGroup)this;
        }
        //</editor-fold>

        protected void validate() {
            // check title
            if (mTitles.isEmpty()) {
                RtuLog.e("UssdMenuInfo: item title is not set");
                mIsValid = false;
            }

            // check title w/ default language
            if (!mTitles.containsKey(mMenuInfo.getDefaultLanguage())) {
                RtuLog.e("UssdMenuInfo: item title has no value for default language " + mMenuInfo.getDefaultLanguage());
                mIsValid = false;
            }
        }

        /**
         * Reads in the order writeToParcel writes; the group flag is read only to keep the stream
         * in step, because the CREATOR that calls this already chose the concrete type.
         */
        public void readFromParcel(Parcel source) {
            //noinspection SimplifiableIfStatement
            boolean isValid
                    = (source.readByte() != 0);
            //noinspection SimplifiableIfStatement
            boolean isGroup =
                    (source.readByte() == 1);

            int order = source.readInt();
            HashMap<String, String> titles = new HashMap<String, String>();
            source.readMap(titles, getClass().getClassLoader());

            mIsValid = isValid;
            mOrder = order;
            // Merges into the existing map, which is empty on a freshly created item.
            mTitles.putAll(titles);
            titles.clear();
        }

        /**
         * Writes only shared fields; each subclass calls this first and then appends its own data,
         * which its CREATOR reads back in the same order.
         */
        public void writeToParcel(Parcel dest) {
            dest.writeByte(this.isValid()?(byte)1:(byte)0);
            dest.writeByte(this.isGroup()?(byte)1:(byte)0);
            dest.writeInt(mOrder);
            dest.writeMap(mTitles);
        }
    }

    static public class UssdMenuCommand extends UssdMenuItem implements Parcelable {

        public static final Creator<UssdMenuCommand> CREATOR = new Creator<UssdMenuCommand>() {
            @Override
            public UssdMenuCommand createFromParcel(Parcel source) {
                UssdMenuCommand ussdMenuCommand = new UssdMenuCommand();
                // Base fields come first, then the value, mirroring UssdMenuCommand.writeToParcel.
                ussdMenuCommand.readFromParcel(source);
                ussdMenuCommand.mValue = source.readString();
                return ussdMenuCommand;
            }

            @Override
            public UssdMenuCommand[] newArray(int size) {
                return new UssdMenuCommand[size];
            }
        };
        protected String mValue;

        //<editor-fold desc="getter(s)">
        public String getValue() {
            return mValue;
        }
        //</editor-fold>

        @Override
        protected void validate() {
            super.validate();

            // check command value
            if (this.isValid() && (null == mValue || mValue.isEmpty())) {
                RtuLog.e("UssdMenuInfo: command value is not set");
                mIsValid = false;
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest);
            dest.writeString(mValue);
        }
    }

    static public class UssdMenuGroup extends UssdMenuItem implements Parcelable {
        /**
         * Child items are rebuilt through their own CREATORs; their mMenuInfo is restored later by
         * attachMenuInfo on the whole menu.
         */
        public static final Creator<UssdMenuGroup> CREATOR = new Creator<UssdMenuGroup>() {
            @Override
            public UssdMenuGroup createFromParcel(Parcel source) {
                UssdMenuGroup group = new UssdMenuGroup();
                group.readFromParcel(source);
                source.readList(group.mItems, getClass().getClassLoader());
                return group;
            }

            @Override
            public UssdMenuGroup[] newArray(int size) {
                return new UssdMenuGroup[size];
            }
        };
        protected ArrayList<UssdMenuItem> mItems = new ArrayList<UssdMenuItem>();

        //<editor-fold desc="getter(s)">
        public List<UssdMenuItem> getItems() {
            //noinspection unchecked
            return Collections.unmodifiableList(mItems);
        }
        //</editor-fold>

        @Override
        protected void validate() {
            super.validate();

            // Children are checked only when the group itself passed; an invalid group is dropped
            // whole by its parent. A group whose children are all removed stays valid with an
            // empty list.
            if (this.isValid()) {
                // remove commands/groups w/o values
                final ListIterator<UssdMenuItem> iterator = mItems.listIterator();
                while (iterator.hasNext()) {
                    final UssdMenuItem item = iterator.next();
                    // The parent link must be set here, since parsing and unparcelling never set
                    // it.
                    item.mParentGroup = this;
                    item.validate();
                    if (!item.isValid()) {
                        iterator.remove();
                    }
                }
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest);
            dest.writeList(mItems);
        }
    }

    static public class Mapper extends XmlParser.XmlMapper<UssdMenuInfo> {

        private static final String TAG_DEFAULT_LANGUAGE
                = "default_language";
        private static final String TAG_GROUP
                = "group";
        private static final String TAG_COMMAND
                = "command";
        private static final String TAG_TITLE
                = "title";
        private static final String TAG_VALUE
                = "value";
        private static final String ATTR_ORDER
                = "order";

        /**
         * Tag names accepted at each level, passed to the XmlUtils drain calls: menu, group and
         * command.
         */
        private static final String[] TAGS = new String[] {
                TAG_DEFAULT_LANGUAGE, TAG_GROUP, TAG_COMMAND
        };
        private static final String[] GROUP_TAGS = new String[] {
                TAG_TITLE, TAG_GROUP, TAG_COMMAND
        };
        private static final String[] COMMAND_TAGS = new String[] {
                TAG_TITLE, TAG_VALUE
        };

        public Mapper(String tag) {
            super(2, tag);
        }

        @Override
        public void map(XmlPullParser xpp, UssdMenuInfo target) throws XmlPullParserException, IOException {

            // get to the nested tags
            boolean bRead = XmlUtils.xmlDrainToNested(xpp, TAGS);

            // iterate tags
            while (bRead) {
                // The loop ends as soon as a drain call returns false.
                bRead = XmlUtils.xmlDrainToNext(xpp, TAGS);

                if (bRead) {
                    // check if tag is appropriate
                    if (TAG_DEFAULT_LANGUAGE.equals(xpp.getName())) {
                        // extract default language
                        final String defaultLanguage = XmlUtils.xmlReadSimpleTextData(xpp, TAG_DEFAULT_LANGUAGE);
                        // A blank value is ignored, leaving mDefaultLanguage unchanged (null
                        // unless set before), so validate then marks the menu invalid. A non-blank
                        // value is stored untrimmed and matched against title keys as written.
                        if (null != defaultLanguage && !(defaultLanguage.trim().isEmpty())) {
                            target.mDefaultLanguage = defaultLanguage;
                        }
                    } else if (TAG_COMMAND.equals(xpp.getName())) {
                        final UssdMenuCommand command = parseCommand(xpp, target);
                        if (null != command) {
                            command.mMenuInfo = target;
                            target.mItems.add(command);
                        }
                    } else if (TAG_GROUP.equals(xpp.getName())) {
                        final UssdMenuGroup group = parseGroup(xpp, target);
                        if (null != group) {
                            group.mMenuInfo = target;
                            target.mItems.add(group);
                        }
                    }
                }
            }

            // Sorting before validation is enough, since validate only removes items and keeps the
            // order of the rest.
            Collections.sort(target.mItems, UssdMenuInfo.ORDER_COMPARATOR);
            target.validate();
        }

        /**
         * Expects the parser on the group start tag. fillOrder runs first because XmlPullParser
         * reports attributes only while on a START_TAG.
         */
        private UssdMenuGroup parseGroup(final XmlPullParser xpp, UssdMenuInfo ussdMenuInfo) throws IOException, XmlPullParserException {
            UssdMenuGroup group = new UssdMenuGroup();
            group.mMenuInfo = ussdMenuInfo;
            fillOrder(group, xpp);

            boolean bRead = XmlUtils.xmlDrainToNested(xpp, GROUP_TAGS);

            // iterate tags
            while (bRead) {
                bRead = XmlUtils.xmlDrainToNext(xpp, GROUP_TAGS);

                if (bRead) {
                    if (TAG_TITLE.equals(xpp.getName())) {
                        fillTitle(group, xpp);
                    } else if (TAG_COMMAND.equals(xpp.getName())) {
                        UssdMenuCommand command = parseCommand(xpp, ussdMenuInfo);
                        if (null != command) {
                            group.mItems.add(command);
                        }
                    } else if (TAG_GROUP.equals(xpp.getName())) {
                        UssdMenuGroup subGroup = parseGroup(xpp, ussdMenuInfo);
                        if (null != subGroup) {
                            group.mItems.add(subGroup);
                        }
                    }
                }
            }

            // Children are sorted the same way as top-level items, recursively, since each nested
            // parseGroup sorts its own list.
            Collections.sort(group.mItems, UssdMenuInfo.ORDER_COMPARATOR);

            // move to next item
            xpp.next();

            // put out group
            return group;
        }

        /**
         * Expects the parser on the command start tag. Several title tags merge into one map, and
         * a later value tag overwrites an earlier one.
         */
        private UssdMenuCommand parseCommand(final XmlPullParser xpp, UssdMenuInfo ussdMenuInfo) throws IOException, XmlPullParserException {
            UssdMenuCommand command = new UssdMenuCommand();
            command.mMenuInfo = ussdMenuInfo;
            fillOrder(command, xpp);

            boolean bRead = XmlUtils.xmlDrainToNested(xpp, COMMAND_TAGS);

            // iterate tags
            while (bRead) {
                bRead = XmlUtils.xmlDrainToNext(xpp, COMMAND_TAGS);

                if (bRead) {
                    if (TAG_TITLE.equals(xpp.getName())) {
                        fillTitle(command, xpp);
                    } else if (TAG_VALUE.equals(xpp.getName())) {
                        command.mValue = XmlUtils.xmlReadSimpleTextData(xpp, TAG_VALUE);
                    }
                }
            }

            // move to next item
            xpp.next();

            // put out command
            return command;
        }

        /**
         * order="2" gives 2; a missing attribute leaves Integer.MAX_VALUE; order="x" makes
         * parseInt throw, which is logged, and MAX_VALUE stays.
         */
        private UssdMenuItem fillOrder(UssdMenuItem item, final XmlPullParser xpp) {
            // set default order
            item.mOrder = Integer.MAX_VALUE;
            for (int i = 0; i < xpp.getAttributeCount(); i++) {
                if (ATTR_ORDER.equals(xpp.getAttributeName(i))) {
                    try {
                        item.mOrder = Integer.parseInt(xpp.getAttributeValue(i));
                    } catch (Exception e) {
                        RtuLog.e("Invalid order value", e);
                    }
                    // Only the first order attribute is read.
                    break;
                }
            }
            return item;
        }

        /**
         * Each child element of a title is a language entry:
         * <title><en>Balance</en><de>Saldo</de></title> stores en and de; a repeated language
         * keeps its last text.
         */
        private UssdMenuItem fillTitle(UssdMenuItem item, final XmlPullParser xpp) throws IOException, XmlPullParserException {
            // got to the tag data
            xpp.next();

            // iterate tag data
            while (xpp.getEventType() != XmlPullParser.END_TAG) {
                // Text and whitespace events between language tags are skipped; only start tags
                // add entries.
                if (xpp.getEventType() == XmlPullParser.START_TAG) {
                    item.mTitles.put(xpp.getName(), XmlUtils.xmlReadSimpleTextData(xpp, xpp.getName()));
                }
                xpp.next();
            }

            // final move to the next item
            xpp.next();
            return item;
        }
    }
}
