/*
 * Reads phone numbers from the device's PIM contact lists on a Worker thread. It collects one
 * ChoiceList per contact that has numbers into a results Vector, which insertSorted keeps in
 * order. doWork walks the lists; on the default path each list is enumerated twice, once to count
 * and once to read. Each item's field ids are stored in fieldIds so that hasField and addEntries
 * can check them for that item. When the Shazam-AltContact property is true, only the default
 * contact list is read, with names from contactName. Progress, per-list completion carrying the
 * shared results Vector, and errors are reported through post().
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

/**
 * 联系人加载器，从 PIM 中读取联系人列表。
 * 使用 WorkerThread 模式，通过 post() 回调 UI。
 */
public final class ContactLoader extends Worker {

    /** 进度: 100 = 总数 */
    static final int PROGRESS_TOTAL = 100;
    /**
     * Posted before each contact of a named list is read, with the zero-based count of contacts
     * already processed, so the first contact posts 0.
     */
    static final int PROGRESS_ITEM = 101;
    /** 一个联系人列表读取结束 */
    static final int PROGRESS_FIELDS = 102;
    /**
     * Posted after every list the loop reaches, with the same results Vector each time, so a
     * listener sees the collection grow. It is not posted when doWork returns early because
     * listPIMLists gave null or cancellation was seen before opening a list.
     */
    static final int PROGRESS_DONE = 103;
    /**
     * Posted with the Throwable as data. A failure inside one list is reported and the loop moves
     * on to the next list, while a failure getting the PIM or its list names ends doWork.
     */
    static final int PROGRESS_ERROR = 104;

    /** 收集结果：Vector<ChoiceList> */
    private Vector results;

    /** 当前联系人支持的字段 */
    private int[] fieldIds;

    /**
     * Union of attributeBits, built in the constructor. addEntries drops a number only when one of
     * its attribute bits listed in attributeBits is absent from this mask.
     */
    private int attributeMask;
    private int[] attributeBits = {
            Contact.ATTR_MOBILE,
            Contact.ATTR_WORK,
            Contact.ATTR_HOME,
            Contact.ATTR_SMS,
    };

    /**
     * Switches doWork to reading just the default contact list, with names taken from contactName.
     */
    private boolean altContactMode = false;

    /**
     * Builds attributeMask first, then reads the device property, so both are fixed before doWork
     * runs.
     */
    public ContactLoader(TaskListener listener) {
        super(listener);
        results = new Vector();
        int mask = 0;
        for (int i = 0; i < attributeBits.length; i++) {
            mask |= attributeBits[i];
        }
        attributeMask = mask;

        // Shazam-AltContact 为 true 时只打开默认联系人列表
        String val = DeviceInfo.getProperty("Shazam-AltContact");
        if (val != null) {
            // The match ignores case, so TRUE or True enable the mode; any other value, or a
            // missing property, leaves it false.
            altContactMode = val.toLowerCase().equals("true");
        }
    }

    /**
     * The outer try only covers getting the PIM and its list names. Each list has its own try, so
     * one failing list posts PROGRESS_ERROR and the next is still read, and the finally closes
     * whatever list that iteration opened.
     */
    protected final void doWork() {
        String[] lists;
        PIM pim;
        PIMList list;

        try {
            pim = PIM.getInstance();
            lists = pim.listPIMLists(PIM.CONTACT_LIST);
            // With no list array nothing is posted at all, so a listener waiting for PROGRESS_DONE
            // gets no event; an empty array likewise skips the loop.
            if (lists == null) {
                return;
            }

            int limit = lists.length;
            if (altContactMode) {
                // Alt mode reads at most one list: with three lists present limit becomes 1, and
                // an empty array still gives 0.
                limit = Math.min(limit, 1);
            }

            // 遍历所有联系人列表
            for (int i = 0; i < limit; i++) {
                // Checked before opening each list; returning here skips PROGRESS_DONE for the
                // remaining lists.
                if (isCancelled()) {
                    return;
                }
                String name = lists[i];
                // Reset each pass so the finally only closes a list opened in this iteration.
                list = null;
                try {
                    if (altContactMode) {
                        // Opens the default contact list rather than lists[i], so the name from
                        // listPIMLists is not used in this branch.
                        list = pim.openPIMList(PIM.CONTACT_LIST,
                                PIM.READ_ONLY);
                        try {
                            Enumeration items = list.items();
                            while (items.hasMoreElements()) {
                                PIMItem item = (PIMItem) items.nextElement();
                                String contactName = contactName(item);
                                int fieldCount = item.countValues(Contact.TEL);
                                // Contacts without any phone number get no entry.
                                if (fieldCount == 0) {
                                    continue;
                                }

                                // 创建联系人的条目
                                ChoiceList entry = new ChoiceList(contactName);
                                for (int j = 0; j < fieldCount; j++) {
                                    String value = item.getString(Contact.TEL, j);
                                    // Null numbers are skipped, and so is every number of a
                                    // contact whose name starts with '>'. That contact then yields
                                    // an empty entry, which is not inserted.
                                    if (value != null && !contactName.startsWith(">")) {
                                        // Local value that hides the attributeMask field; no
                                        // attribute filtering is done in this branch.
                                        int attributeMask = item.getAttributes(Contact.TEL, j);
                                        // 权重：3 手机，2 短信，1 工作，0 住宅或无属性，4 其他
                                        int weight;
                                        // Tests run in order and the first match wins. A number
                                        // flagged both mobile and home gets 3, one with no
                                        // attributes gets 0, and one with only an attribute
                                        // outside these four, such as ATTR_FAX, gets 4.
                                        if ((attributeMask & Contact.ATTR_MOBILE) != 0) {
                                            weight = 3;
                                        } else if ((attributeMask & Contact.ATTR_SMS) != 0) {
                                            weight = 2;
                                        } else if ((attributeMask & Contact.ATTR_WORK) != 0) {
                                            weight = 1;
                                        } else if ((attributeMask & Contact.ATTR_HOME) != 0 || attributeMask == 0) {
                                            weight = 0;
                                        } else {
                                            weight = 4;
                                        }
                                        entry.addOption(value, weight);
                                    }
                                }

                                if (entry.size() > 0) {
                                    insertSorted(entry);
                                }
                            }
                        } catch (Throwable e) {
                        }

                    } else {
                        // Each name from listPIMLists is opened read-only. A list without TEL
                        // support posts neither PROGRESS_TOTAL nor PROGRESS_FIELDS, only
                        // PROGRESS_DONE.
                        list = pim.openPIMList(PIM.CONTACT_LIST,
                                PIM.READ_ONLY, name);
                        // 检查是否支持 PHONE 字段
                        if (list.isSupportedField(Contact.TEL)) {
                            try {
                                // 统计联系人总数
                                int total = 0;
                                // The first pass only counts, so PROGRESS_TOTAL can be posted and
                                // results grown once before any entry is read.
                                Enumeration items = list.items();
                                while (items.hasMoreElements()) {
                                    total++;
                                    items.nextElement();
                                }
                                post(PROGRESS_TOTAL, new Integer(total));
                                // Capacity covers entries from earlier lists plus this list's
                                // contacts. Fewer may be added, since contacts without qualifying
                                // numbers are skipped.
                                results.ensureCapacity(results.size() + total);

                                int processed = 0;
                                boolean cancelled = false;
                                // A fresh enumeration is needed because the counting pass
                                // exhausted the first one.
                                items = list.items();
                                while (items.hasMoreElements()) {
                                    // 检查取消
                                    if (isCancelled()) {
                                        // Breaking rather than returning still posts
                                        // PROGRESS_FIELDS and PROGRESS_DONE with the partial
                                        // results. The outer loop's check then stops before the
                                        // next list.
                                        cancelled = true;
                                        break;
                                    }

                                    post(PROGRESS_ITEM, new Integer(processed));
                                    PIMItem item = (PIMItem) items.nextElement();
                                    // Must be set before hasField or addEntries run, since both
                                    // read the current item's fields from it.
                                    this.fieldIds = item.getFields();
                                    String contactName;
                                    // Name preference is nickname, then formatted name, then the
                                    // NAME array. Only value 0 of each is read here, unlike
                                    // contactName, which scans all values.
                                    if (hasField(Contact.NICKNAME)) {
                                        contactName = item.getString(
                                                Contact.NICKNAME, 0);
                                    } else if (hasField(Contact.FORMATTED_NAME)) {
                                        contactName = item.getString(
                                                Contact.FORMATTED_NAME, 0);
                                    } else if (hasField(Contact.NAME)) {
                                        String[] nameParts = item.getStringArray(
                                                Contact.NAME, 0);
                                        if (nameParts != null) {
                                            contactName = "(no name)";
                                            boolean first = true;
                                            // Parts are joined from the last index back to the
                                            // first, skipping nulls: parts {a, b, null, c} give "c
                                            // b a". An array of only nulls keeps "(no name)".
                                            for (int j = nameParts.length - 1; j >= 0; j--) {
                                                String part = nameParts[j];
                                                if (part != null) {
                                                    if (first) {
                                                        contactName = part;
                                                        first = false;
                                                    } else {
                                                        contactName += " " + part;
                                                    }
                                                }
                                            }
                                        } else {
                                            contactName = "(no name)";
                                        }
                                    } else {
                                        contactName = "(no name)";
                                    }

                                    if (contactName == null) {
                                        // A null nickname or formatted name falls back to the
                                        // item's position, so the sixth contact read becomes "5
                                        // ?".
                                        contactName = String.valueOf(processed) + " ?";
                                    }

                                    // Adds this contact's entry to results when at least one
                                    // number qualifies.
                                    addEntries(contactName, item, list);
                                    processed++;
                                }
                                if (!cancelled) {
                                    // 释放字段信息引用，帮助 GC
                                    fieldIds = null;
                                    GcUtil.collect();
                                }
                            } catch (Throwable e) {
                            }
                            // Posted after every list that supports TEL, even when an error inside
                            // the read loop was swallowed.
                            post(PROGRESS_FIELDS, null);
                        }
                    }

                    // Post one event for each PIM list read
                    post(PROGRESS_DONE, results);
                } catch (PIMException e) {
                    post(PROGRESS_ERROR, e);
                } catch (Throwable e) {
                    post(PROGRESS_ERROR, e);
                } finally {
                    // Close failures are ignored so they cannot replace an error already posted or
                    // stop the loop.
                    if (list != null) {
                        try {
                            list.close();
                        } catch (Throwable e) {
                        }
                    }
                }
            }
        } catch (Throwable e) {
            post(PROGRESS_ERROR, e);
        }
    }

    /**
     * Linear scan of the current item's fieldIds. It needs fieldIds set by doWork for that item
     * and throws NullPointerException once the field has been cleared.
     */
    private boolean hasField(int fieldId) {
        for (int i = fieldIds.length - 1; i >= 0; i--) {
            if (fieldIds[i] == fieldId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each stage scans every value of its field and keeps the first non-null one. Each stage
     * catches its own exception, so a failing field falls through to the next. The result is never
     * null, ending at "(no name)" when nothing usable is found.
     */
    private static String contactName(PIMItem item) {
        String contactName = null;
        try {
            int nicknameCount = item.countValues(Contact.NICKNAME);
            for (int j = 0; j < nicknameCount; j++) {
                String nickname = item.getString(Contact.NICKNAME, j);
                if (nickname != null) {
                    contactName = nickname;
                    break;
                }
            }
        } catch (Exception nicknameException) {
        }

        if (contactName == null) {
            try {
                int nameCount = item.countValues(Contact.FORMATTED_NAME);
                for (int j = 0; j < nameCount; j++) {
                    String name = item.getString(Contact.FORMATTED_NAME, j);
                    if (name != null) {
                        contactName = name;
                        break;
                    }
                }
            } catch (Exception formattedException) {
            }
        }

        if (contactName == null) {
            String[] nameParts = null;
            try {
                int nameArrayCount = item.countValues(Contact.NAME);
                for (int j = 0; j < nameArrayCount; j++) {
                    nameParts = item.getStringArray(Contact.NAME, j);
                    if (nameParts != null) {
                        break;
                    }
                }
            } catch (Exception nameException) {
            }

            String joinedName = "(no name)";
            if (nameParts != null) {
                boolean first = true;
                // Same reverse join as in doWork, so {a, null, c} gives "c a".
                for (int j = nameParts.length - 1; j >= 0; j--) {
                    String part = nameParts[j];
                    if (part != null) {
                        if (first) {
                            joinedName = part;
                            first = false;
                        } else {
                            joinedName += " " + part;
                        }
                    }
                }
            }
            contactName = joinedName;
        }

        return contactName;
    }

    /**
     * 提取联系人的电话字段数据。
     *
     * @return 添加的电话号码数量
     */
    private int addEntries(String contactName, PIMItem item,
                           PIMList list) {
        // 方法开头检查：设备是否支持电话字段
        if (!list.isSupportedField(Contact.TEL)) {
            return 0;
        }

        // 检查联系人是否有电话字段
        if (!hasField(Contact.TEL)) {
            // Checks the field ids cached for the current item, so doWork must set fieldIds for
            // this item first.
            return 0;
        }

        // 获取电话字段数量
        int fieldCount = item.countValues(Contact.TEL);
        if (fieldCount == 0) {
            return 0;
        }

        // 创建联系人的条目
        ChoiceList entry = new ChoiceList(contactName);

        int addedCount = 0;
        for (int i = 0; i < fieldCount; i++) {
            // 获取电话号码字符串
            String value = item.getString(Contact.TEL, i);

            // Same skip as in alt mode: null numbers, and all numbers of a name beginning with
            // '>'.
            if (value != null && !contactName.startsWith(">")) {
                // 获取字段属性
                int mask = item.getAttributes(Contact.TEL, i);

                // 属性过滤：检查是否包含不支持的属性
                boolean supported = true;
                // A number is kept unless it carries one of the attributeBits that attributeMask
                // lacks. A number with no attributes passes, and attributes outside the four are
                // not checked here.
                for (int j = 0; j < attributeBits.length; j++) {
                    int bit = attributeBits[j];
                    if ((mask & bit) != 0) {
                        if ((attributeMask & bit) == 0) {
                            supported = false;
                            break;
                        }
                    }
                }
                if (!supported) {
                    continue;
                }

                // 确定权重值：3 手机，2 短信，1 工作，0 住宅或无属性，4 其他
                int priority;
                // Same ordered weights as the alt-mode branch, so SMS plus work gives 2.
                if ((mask & Contact.ATTR_MOBILE) != 0) {
                    priority = 3;
                } else if ((mask & Contact.ATTR_SMS) != 0) {
                    priority = 2;
                } else if ((mask & Contact.ATTR_WORK) != 0) {
                    priority = 1;
                } else if ((mask & Contact.ATTR_HOME) != 0 || mask == 0) {
                    priority = 0;
                } else {
                    priority = 4;
                }

                // 添加到条目中
                entry.addOption(value, priority);
                // Counts only numbers actually added, matching the options placed in entry.
                addedCount++;
            }
        }

        // 只添加有效的条目（至少有1个电话号码）
        if (entry.size() > 0) {
            insertSorted(entry);
        }
        return addedCount;
    }

    /**
     * Keeps results ordered by getFirstValue() using String.compareTo, which is case-sensitive, so
     * "Zed" sorts before "amy". The new entry goes before the first strictly greater one, so equal
     * keys keep arrival order. With keys Bob and Dan, Cat is inserted at 1, and a second Bob also
     * goes to 1, after the first Bob. Each insert scans linearly.
     */
    private void insertSorted(ChoiceList entry) {
        int size = results.size();
        String name = entry.getFirstValue();
        for (int i = 0; i < size; i++) {
            int c = name.compareTo(((ChoiceList) results.elementAt(i))
                    .getFirstValue());
            if (c < 0) {
                results.insertElementAt(entry, i);
                return;
            }
        }
        results.addElement(entry);
    }
}
