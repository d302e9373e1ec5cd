/*
 * Runs the share flow on a single list view. It starts a ContactLoader and shows the contacts it
 * returns. On a pick, it replaces the same list with that contact's numbers, and on a number pick
 * it starts a ShareSender with that number and the share text. The state field records which step
 * is shown and decides what onSelect and the soft keys do, while dialogs with id 10 cover loading,
 * sending and result messages. Worker results arrive through onTaskEvent; paint, the key handlers
 * and showContactList lock contactList.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 分享屏幕页面。
 */
public final class ShareScreen extends BaseScreen
    implements TaskListener, SelectionListener {

    /** 分享屏幕状态 */
    private static final short STATE_LOADING_CONTACTS = 11;
    private static final short STATE_CONTACT_LIST = 12;
    private static final short STATE_NUMBER_LIST = 13;
    /**
     * Shown when PROGRESS_DONE delivers an empty vector; the right soft key then leaves the
     * screen.
     */
    private static final short STATE_NO_CONTACTS = 19;
    private static final short STATE_CONTACTS_FAILED = 20;
    private static final short STATE_SENDING_SHARE = 21;
    private static final short STATE_COMPLETE = 22;
    /**
     * Set when reading shareText from the entry data throws; the right soft key then goes back.
     */
    private static final short STATE_BIG_SCREEN_ERROR = 24;

    /**
     * Starts as STATE_LOADING_CONTACTS in onEnter unless reading the entry data fails. onSelect
     * only acts in the contact list and number list states.
     */
    private short state;

    /**
     * The Vector posted with PROGRESS_DONE, holding one ChoiceList per contact.
     */
    private Vector entries;

    /**
     * Size taken when PROGRESS_DONE arrived; showContactList builds only this many rows.
     */
    private int entryCount;

    /**
     * Contact index restored by showContactList; 0 until a contact is chosen.
     */
    private int selectedIndex;

    /**
     * Scroll position from getAhead() at the moment a contact was opened, handed to adjustWithin
     * when the contact list returns.
     */
    private int savedScroll;

    private ContactLoader contactLoader;

    private ShareSender shareSender;

    private String shareText;

    /**
     * Chooses the header text in onEnter and the completion message in onTaskEvent.
     */
    private boolean sendShazam;

    private ImageTextList contactList;

    /**
     * Static, so the value read in the latest onEnter is shared by all instances; passed to every
     * ShareSender.
     */
    private static boolean useAltContact = false;

    /**
     * The header, footer and shareText are settled first, then the list is configured and added to
     * the stack, and only then is the loader started.
     */
    public final void onEnter(Hashtable data) {
        super.onEnter(data);

        useAltContact = baseResources.getBoolean((short) 1796);

        baseFooter.setLeftText(getString((short) 4608));
        baseFooter.setRightText(getString((short) 4619));

        sendShazam = false;
        Object obj = data.get("isSendShazam");
        // Only a Boolean value is accepted; a missing key or any other type leaves sendShazam
        // false.
        if (obj != null && obj instanceof Boolean) {
            sendShazam = ((Boolean) obj).booleanValue();
        }
        baseHeader.setSlotText((byte) 1,
                getString(sendShazam ? (short) 6166
                        : (short) 4401));

        try {
            // A value of another type makes the cast throw and ends onEnter with the error dialog,
            // before contactList or the loader exist. A missing key gives a null shareText without
            // an error.
            shareText = (String) data.get("shareText");
        } catch (Throwable ex) {
            showDialog(
                (short) 10,
                    getString((short) 4416),
                    getString((short) 5440), null, null, null,
                    null, getString((short) 4619));
            state = STATE_BIG_SCREEN_ERROR;
            return;
        }

        // 创建联系人列表
        contactList = new ImageTextList();
        contactList.setStyle(basePalette);
        contactList.setSeparatorStyle(
            baseResources.getSection((byte) 14));
        contactList.setSelectionStyle(
            baseResources.getSection((byte) 15));
        contactList.setScrollBarStyle(
            baseResources.getSection((byte) 12));

        // 设置列表区域
        contactList.setBounds(0, baseHeaderHeight, baseCanvas.getWidth(),
                baseFooterTop - baseHeaderHeight);
        // When mirrored, the extra baseRowHeight moves from the third padding value to the fourth.
        if (baseMirrored) {
            contactList.setPadding(1, 1, baseMargin,
                    baseMargin + baseRowHeight);
        } else {
            contactList.setPadding(1, 1, baseMargin + baseRowHeight,
                    baseMargin);
        }
        contactList.setHorizontalOffset(baseMargin);
        contactList.setVerticalPadding(baseMargin);
        contactList.setMinRowHeight(
        		scaleHeight(
            baseResources.getInt((short) 31232)));

        // Row picks then arrive in onSelect with contactList as target and the row index as an
        // Integer.
        contactList.addListener(this);

        // The loading dialog's right soft key cancels loading through handleSoftKey.
        state = STATE_LOADING_CONTACTS;
        showDialog(
                (short) 10,
            null,
            getString((short) 5664),
            null, null, null, null,
            getString((short) 4619));

        // The list is added before the loader starts, so any update from the loader finds contactList
        // already in place.
        baseScreenStack.add(contactList, 0);

        // 启动联系人加载
        contactLoader = new ContactLoader(this);
        contactLoader.start();
    }

    /**
     * Stops the background work so a result cannot reach a screen that is already hidden. contactList is
     * disposed here but the field is not cleared.
     */
    public final synchronized void onHide() {
        super.onHide();
        if (contactList != null) {
            baseScreenStack.remove(contactList);
            contactList.stopWorker();
        }
        if (contactLoader != null) {
            contactLoader.terminate();
        }
        if (shareSender != null) {
            shareSender.terminate();
        }
    }

    public final void paint(Graphics g) {
        super.paintBackground(g);
        if (contactList != null) {
            // Locked on contactList because showContactList() and the input handlers change its items while
            // holding the same lock.
            synchronized (contactList) {
                contactList.paint(g);
            }
        }
        // Views are painted after the list, so they are drawn over it.
        BaseScreen.paintViews(g);
    }

    public final boolean onKeyPressed(int keyCode, int gameAction) {
        // The base screen gets each key first; the list only receives keys the base did not
        // consume.
        if (super.onKeyPressed(keyCode, gameAction)) {
            return true;
        }
        synchronized (contactList) {
            return contactList.keyPressed(keyCode, gameAction);
        }
    }

    public final boolean onKeyRepeated(int keyCode, int gameAction) {
        if (super.onKeyRepeated(keyCode, gameAction)) {
            return true;
        }
        synchronized (contactList) {
            return contactList.keyRepeated(keyCode, gameAction);
        }
    }

    public final boolean onKeyReleased(int keyCode, int gameAction) {
        if (super.onKeyReleased(keyCode, gameAction)) {
            return true;
        }
        synchronized (contactList) {
            return contactList.keyReleased(keyCode, gameAction);
        }
    }

    public final boolean onSelect(Object target, Object action) {
        // Footer soft keys reach handleSoftKey whether or not the base screen consumed the
        // selection.
        if (super.onSelect(target, action)) {
            if (target.equals(baseFooter)) {
                handleSoftKey(TwoSidedItem.LEFT.equals(action));
            }
            return true;
        }

        if (target.equals(baseFooter)) {
            handleSoftKey(TwoSidedItem.LEFT.equals(action));
        }
        if (target.equals(contactList)) {
            int index = ((Integer) action).intValue();
            if (state == STATE_CONTACT_LIST) {
                // 用户选择了联系人，显示电话号码列表
                selectedIndex = index;
                // Saved before the rows are replaced so showContactList can restore the same
                // contact and scroll position.
                savedScroll = contactList.getAhead();
                ChoiceList choice = (ChoiceList) entries
                        .elementAt(index);
                int count = choice.size();
                String[] texts = new String[count];
                Image[] icons = new Image[count];
                try {
                    for (int i = 0; i < count; i++) {
                        // Walks the entry's options with advance(1), so texts and icons follow the
                        // order in which the ChoiceList yields them.
                        texts[i] = choice.getCurrentValue();
                        // Weights come from ContactLoader: 3 mobile, 2 SMS, 1 work, 0 home or
                        // none, 4 other. Weights 2 and 4 share one icon, and an unmatched weight
                        // leaves that icon null.
                        switch (choice.getCurrentWeight()) {
                        case 0:
                            icons[i] = getImage((short) 31248);
                            break;
                        case 1:
                            icons[i] = getImage((short) 31250);
                            break;
                        case 2:
                        case 4:
                            icons[i] = getImage((short) 31251);
                            break;
                        case 3:
                            icons[i] = getImage((short) 31249);
                            break;
                        }
                        choice.advance(1);
                    }
                } catch (Throwable ex) {
                    // If any image fails, the numbers are shown without icons.
                    icons = null;
                }

                synchronized (this) {
                    contactList.setItems(icons, texts);
                    contactList.updateLayout();
                    state = STATE_NUMBER_LIST;
                }
            } else if (state == STATE_NUMBER_LIST) {
                // 用户选择了电话号码，发送分享
                state = STATE_SENDING_SHARE;
                // The selected row's label is the number text set when the number list was built.
                shareSender = new ShareSender(this,
                        contactList.getLabel(index),
                        shareText, useAltContact);
                showDialog(
                        (short) 10,
                    null,
                    getString((short) 5667),
                    null, null, null, null,
                    getString((short) 4619));
                shareSender.start();
            }
            return true;
        }
        // Selections from any other target are reported as handled too.
        return true;
    }

    /** 处理软键 */
    private void handleSoftKey(boolean leftKey) {
        // 10 is the id every showDialog call here uses; in this branch the left soft key is
        // ignored.
        if (basePendingAction == 10) {
            // 对话框显示中
            if (leftKey) {
                return;
            }
            if (state == STATE_LOADING_CONTACTS) {
                // Cancelling loading stops the loader before leaving the screen.
                contactLoader.terminate();
                baseCanvas.goBack();
            } else if (state == STATE_NO_CONTACTS
                    || state == STATE_CONTACTS_FAILED) {
                baseCanvas.goBack();
            } else if (state == STATE_SENDING_SHARE) {
                if (shareSender != null) {
                    shareSender.terminate();
                }
                // The number list's rows are still in contactList, so returning to it needs no
                // rebuild.
                basePendingAction = 0;
                // 返回号码列表，不显示错误
                state = STATE_NUMBER_LIST;
            } else if (state == STATE_COMPLETE) {
                // 完成后返回联系人列表
                showContactList();
                basePendingAction = 0;
            } else if (state == STATE_BIG_SCREEN_ERROR) {
                baseCanvas.goBack();
            }
        } else if (state == STATE_NUMBER_LIST) {
            // 号码列表 - 右软键返回联系人列表
            if (!leftKey) {
                showContactList();
            }
        } else if (!leftKey) {
            // Outside dialogs, the right key in any state other than the number list leaves the
            // screen, and the left key does nothing.
            baseCanvas.goBack();
        }
    }

    /**
     * PROGRESS_DONE arrives once per contact list read, each time with the same growing vector, so
     * entryCount and the rows are refreshed per list. A later PROGRESS_DONE with entries replaces
     * an earlier no-contacts or failure dialog.
     */
    public final void onTaskEvent(Object source, int type, Object data) {
        if (source == contactLoader) {
            switch (type) {
            case ContactLoader.PROGRESS_DONE:
                // All done! Check to see that we've found any entries.
                Vector contacts = (Vector) data;
                this.entries = contacts;
                entryCount = contacts.size();
                if (entryCount == 0) {
                    state = STATE_NO_CONTACTS;
                    showDialog(
                            (short) 10,
                        null,
                        getString((short) 5665),
                        null, null, null, null,
                        getString((short) 4619));
                    return;
                }
                // Sorting happens before showContactList so the rows follow the sorted order.
                VectorSorter.sort(contacts, true);
                showContactList();
                // The dialog is hidden only after the rows are in place, and the pending action is
                // cleared so soft keys act on the list.
                hideDialog();
                basePendingAction = 0;
                break;
            case ContactLoader.PROGRESS_TOTAL:
                break;
            case ContactLoader.PROGRESS_ITEM:
                break;
            case ContactLoader.PROGRESS_FIELDS:
                break;
            case ContactLoader.PROGRESS_ERROR:
                state = STATE_CONTACTS_FAILED;
                showDialog(
                        (short) 10,
                    null,
                    getString((short) 5666),
                    null, null, null, null,
                    getString((short) 4619));
                break;
            }

        } else if (source == shareSender) {
            switch (type) {
            // Sender event types 0 and 1 need no screen change.
            case 0:
                break;
            case 2:
                // Type 2 drops the sending dialog and rebuilds the contact list with the saved
                // selection.
                hideDialog();
                basePendingAction = 0;
                showContactList();
                break;
            case 3:
                // Type 3 shows the completion message; its right soft key then returns to the
                // contact list.
                state = STATE_COMPLETE;
                showDialog(
                        (short) 10,
                    null,
                    sendShazam ? (getString((short) 5428))
                            : (getString((short) 5668)),
                    null, null, null, null,
                    getString((short) 4619));
                break;
            case 1:
                break;
            }
        }
    }

    /** 恢复联系人列表 */
    private void showContactList() {
        // Builds the contact list from the first entryCount items of entries, restores the saved
        // selection and scroll, and sets the state to the contact list while holding contactList's lock.
        String[] texts = new String[entryCount];
        // images stays null if the icon cannot be loaded, giving text-only rows; otherwise every
        // row shares the same icon.
        Image[] images = null;
        Image icon = null;
        try {
            icon = getImage((short) 31252);
            images = new Image[entryCount];
        } catch (Throwable ex) {
        }
        for (int i = 0; i < entryCount; i++) {
            ChoiceList choice = (ChoiceList) entries.elementAt(i);
            // Rows show getName(), in the order the vector was sorted into before this call.
            texts[i] = choice.getName();
            if (images != null) {
                images[i] = icon;
            }
        }
        synchronized (contactList) {
            contactList.setItems(images, texts);
            contactList.updateLayout();
            contactList.selectItem(selectedIndex);
            contactList.adjustWithin(savedScroll);
            state = STATE_CONTACT_LIST;
            contactList.applyBounds();
        }
    }
}
