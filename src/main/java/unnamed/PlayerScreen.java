/*
 * Shows one track at a time from either a paged RecordCache or a plain Track array, with a
 * position counter in the header, a detail view, an optional advert balloon above it and a
 * four-button strip below. onEnter reads the source and starting index from its parameters, builds
 * the views and calls updateCounter, which loads the current track and then enables buttons
 * through updateActions. Keys go to whichever widget activeInput names, and selections come back
 * through onSelect, where the awaiting flags record which dialog is open so footer and dialog
 * results reach the right handler. Background results arrive through listener callbacks:
 * onRangeLoaded and onImageLoaded for paged tracks and images, onIconLoaded and onFocusIconLoaded
 * for dialog icons, and onTaskEvent for the service request and the share worker, whose track
 * details handleMedia stores. Callbacks that change the current track, the detail view or the
 * advert panel hold lock, which paint also holds.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen that pages through tracks, either from a RecordCache (tagLibrary) or from a plain Track
 * array, and shows a detail view, an advert balloon and a row of action buttons.
 */
public final class PlayerScreen extends BaseScreen
implements TaskListener, EventListener, PairCallback {
  /**
   * Set to 20 or 21 just before an error message is shown; when that two-item dialog's first
   * option is chosen, 20 reruns startLyricsWork and 21 reruns startShareWork, which sends a config
   * request.
   */
  private int pendingAction;
  /**
   * Label placed beside the position in the header counter, chosen in onEnter from the library
   * kind or, without a library, a fixed string.
   */
  private String counterPrefix;
  /**
   * True when tracks are paged from tagLibrary through imageLoader; when false, imageLoader is
   * never created and tracks is indexed directly.
   */
  private boolean useTagLibrary;
  private Track currentTrack;
  /**
   * Zero-based position within the whole source, not within a loaded window; the counter shows it
   * plus one.
   */
  private int trackIndex;
  private RecordCache tagLibrary;
  private ImageLoader imageLoader;
  /**
   * Null until a non-null advert image arrives, and set back to null when a null image comes.
   */
  private Balloon advertPanel;
  private DetailView trackView;
  /**
   * Section style used both as the detail view's label style and for the colour of the separator
   * line above the button strip.
   */
  private TextMetrics separatorColor;
  /**
   * Top of the button strip after its layout; the detail view stops one pixel above it and the
   * separator line is drawn on that pixel row.
   */
  private int separatorY;
  private ImageStrip menuView;
  /**
   * Widget that gets key presses, repeats and releases the base class does not consume: trackView,
   * advertPanel or menuView.
   */
  private ListenableWidget activeInput;
  /**
   * Each awaiting flag marks which dialog is showing, so onSelect and handleDialogResult route its
   * result; handleMenuAction clears all of them before it opens a new dialog.
   */
  private boolean awaitingTrackPick;
  private boolean awaitingSearchPick;
  private boolean awaitingShareMenu;
  private boolean awaitingExit;
  private boolean awaitingConfirm;
  /**
   * True while shareWorker runs behind a progress dialog; the dialog's right option terminates the
   * worker.
   */
  private boolean shareInProgress;
  /**
   * Set when the share worker reports a failure; the following dialog's left option goes back to
   * setup and its right option reopens the share menu.
   */
  private boolean awaitingRetry;
  private boolean extraFlagM;
  private boolean extraFlagN;
  private ConfigRecord chapiInvocation;
  /**
   * Makes only the first updateCounter call load its one-entry window synchronously; it is cleared
   * during that call.
   */
  private boolean firstLoad;
  /**
   * Guards currentTrack, trackIndex, activeInput, the detail view and the advert panel between the
   * UI thread and loader callbacks.
   */
  private Object lock;
  private LyricsWorker lyricsWorker;
  /**
   * Current service request; onTaskEvent ignores events whose source is any other object, so
   * replacing it drops results of the previous request.
   */
  private ServiceRequest workHandle;
  /**
   * Library position of the track being fetched, set only through setPendingTrackIndex;
   * handleMedia stores fetched details at this position.
   */
  private int pendingTrackIndex;
  /**
   * Array position used instead of pendingTrackIndex when there is no library, set only through
   * setPendingListIndex.
   */
  private int pendingListIndex;
  private Image noArtImage;
  private Image loadingImage;
  private ShareWorker shareWorker;
  /**
   * True when the entry parameters carried the setup marker; onEnter then opens the confirm prompt
   * at once.
   */
  private boolean fromSetup;
  private Track[] tracks;
  /**
   * Set under lock in onHide so a late overlay image cannot reopen the advert panel after the
   * screen is gone.
   */
  private volatile boolean destroyed;
  /**
   * Kept so returnToSetup can add the setup marker to the same table this screen was entered with.
   */
  private Hashtable initParams;
  /**
   * Reused for every counter update; updateCounter empties it with setLength(0) before rebuilding.
   */
  private StringBuffer counterText;
  /**
   * Filled on first use in onSelect and reused on later share selections.
   */
  private static Class shareScreenClass;

  public PlayerScreen() {
    this.firstLoad = true;
    this.lock = new Object();
    this.fromSetup = false;
    this.destroyed = false;
    this.counterText = new StringBuffer();
  }

  /**
   * Each parameter read has its own try block, so a missing or wrongly typed value keeps the
   * default and later steps still run; for example an absent index makes the unboxing throw and
   * trackIndex stays 0.
   */
  public final void onEnter(Hashtable params) {
    this.initParams = params;
    // This id is kept unless searchType is present and one of 0 to 3, which each choose a
    // different id below.
    this.baseScreenId = 4;
    try {
       Object source;
       // A RecordCache turns on paged loading through imageLoader; a Track array is used directly.
       if((source = params.get("tagLibrary")) instanceof RecordCache) {
          this.useTagLibrary = true;
          this.tagLibrary = (RecordCache)source;
       } else if(source instanceof Track[]) {
          this.tracks = (Track[])source;
       }
    } catch (Throwable e) {
       ;
    }

    String indexKey;
    try {
       if(this.tagLibrary != null) {
          // The index key depends on the library's kind: 2 and 3 select their own saved index,
          // anything else the plain library index.
          switch(this.tagLibrary.getKind()) {
          case 2:
             indexKey = "tagChartIndex";
             break;
          case 3:
             indexKey = "tagRecomIndex";
             break;
          default:
             indexKey = "tagLibIndex";
          }

          // Example: a kind-2 library with tagChartIndex set to 5 opens on the sixth entry.
          this.trackIndex = ((Integer)params.get(indexKey)).intValue();
       } else {
          // Used when the source is a Track array or when no source was given yet.
          this.trackIndex = ((Integer)params.get("tagSearchIndex")).intValue();
       }
    } catch (Throwable e) {
       ;
    }

    try {
       switch(((Short)params.get("searchType")).shortValue()) {
       case 0:
          this.baseScreenId = 22;
          break;
       case 1:
          this.baseScreenId = 26;
          break;
       case 2:
          this.baseScreenId = 29;
          break;
       case 3:
          this.baseScreenId = 31;
       }
    } catch (Throwable e) {
       ;
    }

    try {
       // Only the presence of the key matters; it is removed from the table once read, so the
       // prompt is opened once for that marker.
       this.fromSetup = params.get("fromTwitterSetup") != null;
       params.remove("fromTwitterSetup");
    } catch (Throwable e) {
       ;
    }

    // With neither source given, the tag library becomes the library, paged through
    // imageLoader like a library passed in.
    if(this.tagLibrary == null && this.tracks == null) {
       // Sets useTagLibrary as well, so imageLoader is created below for this library too.
       this.tagLibrary = AppConfig.getTagLibrary();
       this.useTagLibrary = true;
    }

    // An empty table goes to the base class; the track source is handed on through putArgument
    // instead.
    Hashtable screenParams = new Hashtable();
    if(this.tagLibrary != null) {
       // Both branches use the same key; without a library the Track array is stored under it.
       baseCanvas.putArgument("tagLibrary", this.tagLibrary);
    } else {
       baseCanvas.putArgument("tagLibrary", this.tracks);
    }

    if(this.useTagLibrary) {
       this.imageLoader = new ImageLoader(this.tagLibrary);
       this.imageLoader.setListener(this);
       this.imageLoader.setCallback(this);
    }

    try {
       this.noArtImage = getImage((short)30512);
    } catch (Throwable e) {
       ;
    }

    try {
       this.loadingImage = getImage((short)30513);
    } catch (Throwable e) {
       ;
    }

    // The strip is laid out first because its top, separatorY, fixes the detail view's height.
    this.menuView = new ImageStrip();
    this.menuView.setBounds(0, 0, baseCanvas.getWidth(), -1);
    this.menuView.setPadding(baseMargin, baseMargin, baseMargin, baseMargin);
    this.menuView.setStyle(basePalette);
    // Four buttons in index order 0 to 3, matching the actions in handleMenuAction and the enable
    // checks in updateActions.
    this.menuView.addItem(getImage((short)30498), getImage((short)30497));
    this.menuView.addItem(getImage((short)30502), getImage((short)30501));
    this.menuView.addItem(getImage((short)30506), getImage((short)30505));
    this.menuView.addItem(getImage((short)30504), getImage((short)30503));
    this.menuView.setSeparator(getImage((short)30496));
    this.menuView.setBottom(baseFooterTop);
    // No button is selected until DOWN moves focus into the strip; UP on the strip sets it back to
    // -1.
    this.menuView.setSelected(-1);
    this.menuView.layout();
    this.separatorY = this.menuView.getY();
    this.menuView.addListener(this);
    this.trackView = new DetailView();
    this.trackView.setStyle(basePalette);
    this.trackView.setTitleStyle(baseResources.getSection((byte)13));
    this.separatorColor = baseResources.getSection((byte)14);
    this.trackView.setLabelStyle(this.separatorColor);
    this.trackView.setScrollBarStyle(baseResources.getSection((byte)12));
    // Example: header height 30 and separatorY 280 give a view 249 pixels tall covering rows 30 to
    // 278, leaving row 279 for the separator line.
    this.trackView.setBounds(0, baseHeaderHeight, baseCanvas.getWidth(), this.separatorY - 1 - baseHeaderHeight);
    // The extra room of one row height goes on the opposite side when the layout is mirrored.
    if(baseMirrored) {
       this.trackView.setPadding(baseMargin, baseMargin, baseMargin, baseMargin + baseRowHeight);
    } else {
       this.trackView.setPadding(baseMargin, baseMargin, baseMargin + baseRowHeight, baseMargin);
    }

    this.trackView.setLabelGap(baseMargin);
    this.trackView.setTextGap(baseMargin);
    // A sideways swipe over the details pages, as the keys do; on touch screens key releases are dropped.
    this.trackView.setSwipeMinDistance(baseCanvas.getWidth() / 4);
    this.trackView.setSwipeTolerance(baseCanvas.getHeight() / 8);
    this.trackView.setIconSize(AppConfig.getScreenWidth());
    this.trackView.setLabels(getString((short)4869), getString((short)4867), getString((short)4866), getString((short)4870));
    this.trackView.setHint(getString((short)4871));
    this.trackView.setIcon(getImage((short)baseResources.getInt((short)30465)));
    this.trackView.setHint(getString((short)baseResources.getInt((short)30464)));
    this.trackView.addListener(this);
    if(this.useTagLibrary) {
       // Started only after trackView exists, because the loader's results update that view.
       this.imageLoader.start();
    }

    // Counter prefix follows the same kind mapping as the index key chosen above.
    if(this.tagLibrary != null) {
       switch(this.tagLibrary.getKind()) {
       case 2:
          this.counterPrefix = getString((short)4359);
          break;
       case 3:
          this.counterPrefix = getString((short)4360);
          break;
       default:
          this.counterPrefix = getString((short)4356);
       }
    } else {
       this.counterPrefix = getString((short)4370);
    }

    // Registers for the icon callbacks that fill the add-on dialogs; onHide removes the
    // registration.
    CacheStore.addListener(this);
    this.activeInput = this.trackView;
    // Loads the starting track and fills the counter before the views are added to the screen
    // stack.
    this.updateCounter();
    super.onEnter(screenParams);
    baseScreenStack.add(this.trackView, 0);
    baseScreenStack.add(this.menuView, 0);
    baseHeader.setSlotText((byte)1, this.counterText.toString());
    baseHeader.applyBounds();
    baseFooter.setLeftText(getString((short)4608));
    baseFooter.setRightText(getString((short)4619));
    if(this.fromSetup) {
       // The prompt's left option leads to handleConfirm(0), which starts sharing with the stored
       // credentials.
       this.showDeletePrompt();
    }

  }

  /**
   * Order matters: pending lyrics work is cancelled first, and destroyed is set under lock so
   * onImageLoaded cannot add a panel afterwards.
   */
  public final synchronized void onHide() {
     this.cancelWork();
     this.workHandle = null;
     super.onHide();
     baseScreenStack.remove(this.menuView);
     synchronized(this.lock) {
        if(this.workHandle != null) {
           this.workHandle.terminate();
        }

        this.destroyed = true;
        if(this.advertPanel != null) {
           baseScreenStack.remove(this.advertPanel);
        }
     }

     // Clears the second header slot.
     baseHeader.setSlotText((byte)2, "");
     if(this.useTagLibrary) {
        // Only interrupted when it exists, which is exactly when useTagLibrary is true.
        this.imageLoader.interrupt();
     }

     CacheStore.removeListener(this);
     if(this.trackView != null) {
        baseScreenStack.remove(this.trackView);
        // Stops the detail view's worker after the view leaves the screen stack.
        this.trackView.stopWorker();
     }

  }

  /**
   * The detail view and advert panel are drawn under lock, so a callback cannot swap the panel or
   * the track halfway through; the separator line and strip are drawn after.
   */
  public final void paint(Graphics graphics) {
     super.paintBackground(graphics);
     synchronized(this.lock) {
        this.trackView.paint(graphics);
        if(this.advertPanel != null) {
           this.advertPanel.paint(graphics);
        }
     }

     graphics.setColor(this.separatorColor.getTextColor());
     graphics.drawLine(0, this.separatorY - 1, baseCanvas.getWidth(), this.separatorY - 1);
     this.menuView.paint(graphics);
     paintViews(graphics);
  }

  public final boolean onKeyPressed(int keyCode, int gameAction) {
    // The base class sees the key first; only a key it does not consume reaches activeInput.
    return super.onKeyPressed(keyCode, gameAction)?true:(this.activeInput != null?this.activeInput.keyPressed(keyCode, gameAction):false);
  }

  public final boolean onKeyRepeated(int keyCode, int gameAction) {
    return super.onKeyRepeated(keyCode, gameAction)?true:(this.activeInput != null?this.activeInput.keyRepeated(keyCode, gameAction):false);
  }

  public final boolean onKeyReleased(int keyCode, int gameAction) {
     if(super.onKeyReleased(keyCode, gameAction)) {
        return true;
     } else if(this.activeInput == null) {
        return false;
     } else {
        // Holding lock keeps activeInput and advertPanel consistent: onImageLoaded resets
        // activeInput before setting the panel to null, so a Balloon here means advertPanel is
        // set.
        synchronized(this.lock) {
           // DOWN on the advert balloon or UP on the menu strip gives focus back to the detail
           // view instead of passing the key on.
           if(this.activeInput instanceof Balloon && gameAction == Canvas.DOWN) {
              this.advertPanel.setSelected(false);
              this.advertPanel.applyBounds();
              this.activeInput = this.trackView;
              return true;
           } else if(this.activeInput instanceof ImageStrip && gameAction == Canvas.UP) {
              this.menuView.setSelected(-1);
              this.menuView.applyBounds();
              this.activeInput = this.trackView;
              return true;
           } else {
              return this.activeInput.keyReleased(keyCode, gameAction);
           }
        }
     }
  }

  public final boolean onSelect(Object source, Object value) {
    // Read before super.onSelect runs, so the check below uses the menu state from when the
    // selection arrived.
    boolean menuOpen = baseMenu.isListShown();
    if(super.onSelect(source, value)) {
       // When the base class handled the event, a footer press still reaches handleDialogResult,
       // except a RIGHT press made while the menu list was shown.
       if(source.equals(baseFooter)) {
          if(menuOpen && TwoSidedItem.RIGHT.equals(value)) {
             return true;
          }

          // LEFT counts as confirm in every handleDialogResult branch.
          this.handleDialogResult(TwoSidedItem.LEFT.equals(value));
       }

       return true;
    } else {
       if(source.equals(baseFooter)) {
          this.handleDialogResult(TwoSidedItem.LEFT.equals(value));
       }

       // Menu value 4400 asks a yes/no question; awaitingExit makes a confirm remove the current
       // track through removeTrack.
       if(source.equals(baseMenu) && 4400 == ((Integer)value).intValue()) {
          showDialog((short)10, getString((short)4400), null, null, null, null, getString((short)5120), getString((short)5121));
          this.awaitingExit = true;
       }

       if(source.equals(this.advertPanel)) {
          Item item = (Item)value;
          baseMidlet.launchUrl(item.getLocation());
          return true;
       } else if(source.equals(this.trackView)) {
          return this.handleTrackViewAction(value);
       } else if(source.equals(this.menuView)) {
          return this.handleMenuAction(value);
       } else {
          if(source.equals(baseDialog)) {
             int choice = ((Integer)value).intValue();
             // A basePendingAction of 4 means the result belongs to an error message: with two
             // items, choice 0 reruns the request chosen by pendingAction and any other choice
             // puts a hint into the detail view.
             if(basePendingAction == 4) {
                if(baseDialog.getItemCount() == 2) {
                   if(choice == 0) {
                      switch(this.pendingAction) {
                      case 20:
                         this.startLyricsWork();
                         break;
                      case 21:
                         this.startShareWork();
                         break;
                      default:
                         ;
                      }
                   } else {
                      this.trackView.setHint(getString((short)5681));
                      this.trackView.updateLayout();
                      this.trackView.applyBounds();
                   }
                }

                return true;
             }

             if(this.awaitingTrackPick) {
                this.awaitingTrackPick = false;
                TrackInfo addOn;
                // The index comes from the full add-on list, the same list handleMenuAction
                // case 0 showed.
                String link = (addOn = this.currentTrack.getAddOns()[choice]).getContent();
                // URL add-ons open in the platform browser, smoids starting with lyrics: open the
                // lyrics screen, and chapi add-ons only store their extras.
                if(addOn.isUrl()) {
                   baseMidlet.launchUrl(link);
                } else if(addOn.isSmoid() && link.indexOf("lyrics:") == 0) {
                   this.currentTrack.setSmoid(link);
                   showLyrics(new Hashtable(), false, this.currentTrack, false);
                } else if(addOn.isChapi()) {
                   this.chapiInvocation = addOn.getExtras();
                }

                return true;
             }

             if(this.awaitingSearchPick) {
                this.awaitingSearchPick = false;
                TrackInfo addOn;
                // Uses the playable add-on list, matching handleMenuAction case 1.
                String link = (addOn = this.currentTrack.getPlayableAddOns()[choice]).getContent();
                if(addOn.isUrl()) {
                   // Links containing youtube always open; other URLs open only when
                   // AppConfig2.isFlagG() is true, and otherwise the intent screen is shown.
                   if(link.toLowerCase().indexOf("youtube") != -1) {
                      baseMidlet.launchUrl(link);
                   } else if(!AppConfig2.isFlagG()) {
                      showIntentScreen(false, 4);
                   } else {
                      baseMidlet.launchUrl(link);
                   }
                } else if(addOn.isSmoid() && link.indexOf("lyrics:") == 0) {
                   this.currentTrack.setSmoid(link);
                   showLyrics(new Hashtable(), false, this.currentTrack, false);
                }

                return true;
             }

             if(this.awaitingShareMenu) {
                this.awaitingShareMenu = false;
                if(choice >= 0) {
                   Hashtable shareParams;
                   // Without Twitter the first entry is missing, so every option moves up by one
                   int twitterOption = 0;
                   int shazamOption = 1;
                   int mailOption = 2;
                   if(!AppConfig2.isTwitterEnabled()) {
                      --twitterOption;
                      --shazamOption;
                      --mailOption;
                   }

                   // Example: with Twitter off, twitterOption is -1 and never matches because
                   // choice is at least 0, choice 0 matches shazamOption and choice 1 matches
                   // mailOption.
                   if(choice == twitterOption) {
                      this.showDeletePrompt();
                   } else if(choice == shazamOption) {
                      shareParams = new Hashtable();
                      shareParams.put("shareText", this.currentTrack.getShareMessage());
                      shareParams.put("isSendShazam", new Boolean(false));
                      // Loads the class by name on first use and caches it in shareScreenClass.
                      baseCanvas.setScreen(shareScreenClass == null ? (shareScreenClass = loadClass("unnamed.ShareScreen")) : shareScreenClass, shareParams, false);
                  } else if(choice == mailOption) {
                     // The share subject and message are put into the mailto link as they are, with no
                     // encoding.
                     baseMidlet.launchUrl("mailto:?subject=" + this.currentTrack.getShareSubject() + "&body=" + this.currentTrack.getShareMessage());
                  }
               }

               return true;
            }
         }

         // Selections from any other source are still reported as handled.
         return true;
       }
     }
  }

  /**
   * Checks the pending states in a fixed order and acts on the first one that is set; confirmed is
   * true for the left footer option, and with nothing pending a right press goes back.
   */
  private void handleDialogResult(boolean confirmed) {
     if(this.awaitingExit) {
        this.awaitingExit = false;
        if(confirmed) {
           this.removeTrack(1);
           hideDialog();
           return;
        }
     } else {
        if(this.awaitingConfirm) {
           if(confirmed) {
              this.handleConfirm(0);
              return;
           }

           this.handleConfirm(1);
           return;
        }

        // During sharing the left option does nothing; the right option stops the worker and
        // closes the progress dialog.
        if(this.shareInProgress) {
           if(confirmed) {
              return;
           }

           if(this.shareWorker != null) {
              this.shareWorker.terminate();
           }

           hideDialog();
           this.shareInProgress = false;
           return;
        }

        if(this.awaitingRetry) {
           this.awaitingRetry = false;
           if(!confirmed) {
              this.onSelect(this.menuView, new Integer(3));
              return;
           }

           this.returnToSetup();
           return;
        }

        // For the pick and share dialogs a left press leaves the flag set, so the dialog selection
        // is still routed to its branch in onSelect; a right press clears it.
        if(this.awaitingSearchPick) {
           if(confirmed) {
              return;
           }

           this.awaitingSearchPick = false;
           return;
        }

        if(this.awaitingTrackPick) {
           if(confirmed) {
              return;
           }

           this.awaitingTrackPick = false;
           return;
        }

        if(this.awaitingShareMenu) {
           if(confirmed) {
              return;
           }

           this.awaitingShareMenu = false;
           return;
        }

        if(confirmed) {
           return;
        }

        baseCanvas.goBack();
     }

  }

  /**
   * The marker makes an onEnter given this table open the confirm prompt again; the dialog is
   * hidden before the login screen opens.
   */
  private void returnToSetup() {
    this.initParams.put("fromTwitterSetup", "true");
    hideDialog();
    openLoginScreen(false);
  }

  /**
   * Game actions from the detail view: UP focuses the advert balloon, DOWN focuses the button strip
   * if any item is enabled, and LEFT and RIGHT step back or forward, swapped when mirrored.
   */
  private boolean handleTrackViewAction(Object value) {
    int key;
    if((key = ((Integer)value).intValue()) == Canvas.UP) {
       synchronized(this.lock) {
          if(this.advertPanel != null) {
             this.activeInput = this.advertPanel;
             this.advertPanel.setSelected(true);
             this.advertPanel.applyBounds();
          }
       }
    } else if(key == Canvas.DOWN && this.menuView.getEnabledCount() > 0) {
       synchronized(this.lock) {
          this.activeInput = this.menuView;
          this.menuView.setSelected(0);
          this.menuView.applyBounds();
       }
    } else if(key == Canvas.LEFT && baseMirrored || key == Canvas.RIGHT && !baseMirrored) {
       synchronized(this.lock) {
          if(this.trackIndex > 0) {
             --this.trackIndex;
             this.cancelWork();
             this.updateCounter();
          }
       }
    } else if(key == Canvas.RIGHT && baseMirrored || key == Canvas.LEFT && !baseMirrored) {
       synchronized(this.lock) {
          if(this.useTagLibrary) {
             // The last valid index is size minus one: with 10 tracks the index stops at 9.
             if(this.trackIndex < this.tagLibrary.size() - 1) {
                ++this.trackIndex;
                this.cancelWork();
                this.updateCounter();
             }
          } else if(this.trackIndex < this.tracks.length - 1) {
             ++this.trackIndex;
             this.cancelWork();
             this.updateCounter();
          }
       }
    }

    // Every game action counts as handled, even when nothing moved.
    return true;
  }

  private boolean handleMenuAction(Object value) {
     int action = ((Integer)value).intValue();
     // Flags are cleared under the screen's monitor, the same one the icon callbacks take while
     // they fill dialog icons.
     synchronized(this) {
        this.awaitingTrackPick = false;
        this.awaitingSearchPick = false;
        this.awaitingShareMenu = false;
        this.awaitingExit = false;
        this.awaitingConfirm = false;
        this.shareInProgress = false;
        this.awaitingRetry = false;
        this.extraFlagM = false;
        this.extraFlagN = false;
     }

     String selectLabel = null;
     // The select label is given only on screens without pointer motion; otherwise it stays null.
     if(!supportsPointerMotion()) {
        selectLabel = getString((short)4609);
     }

     String extra;
     String[] titles;
     TrackInfo[] addOns;
     Image[] icons;
     Image[] selectedIcons;
     long keyPrefix;
     int index;
     TrackInfo addOn;
     switch(action) {
     case 0:
       addOns = this.currentTrack.getAddOns();
       titles = new String[addOns.length];
       icons = new Image[addOns.length];
       selectedIcons = new Image[addOns.length];
       // Zero upper bits mark entries of the full add-on list.
       keyPrefix = 0L;

       for(index = 0; index < addOns.length; ++index) {
          titles[index] = addOns[index].getType().getTitle();
       }

       showDialog((short)10, getString((short)4403), null, titles, icons, selectedIcons, selectLabel, getString((short)4619));
       // The flag is set before lookups start, because onIconLoaded drops images unless it
       // is set.
       synchronized(this) {
          this.awaitingTrackPick = true;
          index = 0;
       }

       for(; index < addOns.length; ++index) {
          addOn = addOns[index];
          // Two lookups per entry, kinds 0 and 1, filling icons and selected icons through the two
          // icon callbacks.
          CacheStore.requestLookup(keyPrefix | (long)index, addOn.getProviderName(), addOn.getIconVersion(), addOn.getIconUrl(), 0);
          CacheStore.requestLookup(keyPrefix | (long)index, addOn.getProviderName(), addOn.getIconVersion(), addOn.getFocusIconUrl(), 1);
       }

       CacheStore.flush();
       break;
     case 1:
       addOns = this.currentTrack.getPlayableAddOns();
       titles = new String[addOns.length];
       icons = new Image[addOns.length];
       selectedIcons = new Image[addOns.length];
       // The upper 32 bits mark entries of the second list
       keyPrefix = 4294967296L;

       for(index = 0; index < addOns.length; ++index) {
          titles[index] = addOns[index].getType().getTitle();
       }

       showDialog((short)10, getString((short)4402), null, titles, icons, selectedIcons, selectLabel, getString((short)4619));
       synchronized(this) {
          this.awaitingSearchPick = true;
          index = 0;
       }

       for(; index < addOns.length; ++index) {
          addOn = addOns[index];
          // Example: entry 3 of the playable list is keyed 4294967296 | 3, which is 4294967299.
          CacheStore.requestLookup(keyPrefix | (long)index, addOn.getProviderName(), addOn.getIconVersion(), addOn.getIconUrl(), 0);
          CacheStore.requestLookup(keyPrefix | (long)index, addOn.getProviderName(), addOn.getIconVersion(), addOn.getFocusIconUrl(), 1);
       }

       CacheStore.flush();
       break;
     case 2:
       // Opens recommendations for the current track's id.
       showRecommendations(this.currentTrack.getTrackId());
       break;
     case 3:
       boolean hasExtra = false;
       // A tweet counts only when it is non-null and not the text null; hasExtra is passed on to
       // shareResult.
       if((extra = this.currentTrack.getTweet()) != null && !extra.equals("null")) {
          hasExtra = true;
       }

       shareResult(getString((short)4401), getString((short)5395), (short)10, true, hasExtra);
       this.awaitingShareMenu = true;
     }

    return true;
  }

  /**
   * Choice 0 shares with the stored credentials, or goes to setup when no user name is stored;
   * choice 1 reopens the share menu through onSelect with value 3.
   */
  private boolean handleConfirm(int choice) {
     this.awaitingConfirm = false;
     switch(choice) {
     case 0:
        if(!StringUtil.hasText(SettingsStore.getUserName())) {
           this.returnToSetup();
           return true;
        }

        // The progress dialog opens before the worker starts, and shareInProgress lets its right
        // option terminate the worker.
        showDialog((short)10, getString((short)5983), getString((short)5987), null, null, null, null, getString((short)4611));
        this.shareWorker = new ShareWorker(this, this.currentTrack.getTweet(), 1, SettingsStore.getUserName(), SettingsStore.getPassword());
        this.shareInProgress = true;
        this.shareWorker.start();
        break;
     case 1:
        this.onSelect(this.menuView, new Integer(3));
     }

    return true;
  }

  /**
   * Only library tracks are removed; with an array source nothing changes. Example: 5 tracks at
   * index 4, after deletion the size is 4, equal to the index, so the index drops to 3.
   */
  private boolean removeTrack(int mode) {
     this.awaitingExit = false;
     synchronized(this.lock) {
        if(this.useTagLibrary) {
           this.tagLibrary.deleteEntry(this.currentTrack);
           // The window is dropped after deletion, so the next updateCounter requests the entry at
           // the new index.
           this.tagLibrary.clearWindow();
           if(this.tagLibrary.size() == 0) {
              // Deleting the last remaining track clears the history and leaves the screen.
              baseCanvas.clearHistory();
              baseCanvas.goBack();
           } else {
              if(this.trackIndex == this.tagLibrary.size()) {
                 --this.trackIndex;
              }

              this.updateCounter();
           }
        }

        return true;
     }
  }

  private void showDeletePrompt() {
    // The dialog shows the track's tweet text; awaitingConfirm routes the footer choice to
    // handleConfirm.
    showDialog((short)10, getString((short)5983), this.currentTrack.getTweet(), null, null, null, getString((short)5984), getString((short)4619));
    this.awaitingConfirm = true;
  }

  /**
   * Example: 12 tracks at index 2 give "12/3 prefix" when not mirrored and "prefix 3/12" when
   * mirrored. Each call also reports the screen id to EventTracker.
   */
  private void updateCounter() {
    this.counterText.setLength(0);
    // Without a library the tracks array must be set, since its length is read here.
    String total = String.valueOf(this.tagLibrary != null?this.tagLibrary.size():this.tracks.length);
    if(baseMirrored) {
       this.counterText.append(this.counterPrefix);
       this.counterText.append(" ");
       this.counterText.append(this.trackIndex + 1);
       this.counterText.append("/");
       this.counterText.append(total);
    } else {
       this.counterText.append(total);
       this.counterText.append("/");
       this.counterText.append(this.trackIndex + 1);
       this.counterText.append(" ");
       this.counterText.append(this.counterPrefix);
    }

    baseHeader.setSlotText((byte)1, this.counterText.toString());
    baseHeader.applyBounds();
    EventTracker.track(this, this.baseScreenId, 0L, 400L);
    if(this.useTagLibrary) {
       // The first load fetches a one-entry window synchronously; later moves ask imageLoader and
       // finish in onRangeLoaded.
       if(this.firstLoad) {
          this.firstLoad = false;
          // The window holds only the entry at trackIndex, so window position 0 is the current
          // track.
          this.tagLibrary.loadWindow(this.trackIndex, 1);
          this.currentTrack = this.tagLibrary.getEntry(0);
          this.trackView.setIcon(this.loadingImage);
          this.trackView.setShowBorder(true);
          // Tracks not yet loaded need their details fetched; loaded ones only need the image.
          if(!this.currentTrack.isLoaded()) {
             this.scheduleImageLoad();
          } else {
             this.imageLoader.requestImage(this.trackIndex);
          }

          this.trackView.setItem(this.currentTrack);
          this.updateActions();
       } else {
          this.imageLoader.requestRange(this.trackIndex, 1, true);
       }
    } else {
       // The array is indexed directly; no loader is involved.
       this.currentTrack = this.tracks[this.trackIndex];
       this.trackView.setShowBorder(true);
       if(!this.currentTrack.isLoaded()) {
          this.trackView.setIcon(this.loadingImage);
          this.scheduleImageLoad();
       } else {
          Image artwork;
          // Artwork that decodes to an image replaces the icon without a border; a null decode
          // result falls back to the no-art icon.
          if((artwork = StringUtil.decodeImage(this.currentTrack.getArtwork())) != null) {
             this.trackView.setShowBorder(false);
             this.trackView.setIcon(artwork);
          } else {
             this.trackView.setIcon(this.noArtImage);
          }
       }

       this.trackView.setItem(this.currentTrack);
       this.updateActions();
    }

  }

  /**
   * Results are ignored unless the range starts at the current index, so pages the user has moved
   * past are dropped; count is not used.
   */
  public final void onRangeLoaded(int index, int count) {
     if(this.useTagLibrary && this.trackIndex == index) {
        synchronized(this.lock) {
           this.currentTrack = this.tagLibrary.getEntry(0);
           if(!this.currentTrack.isLoaded()) {
              this.scheduleImageLoad();
           }

           this.trackView.setItem(this.currentTrack);
           // The loading icon stays until onImageLoaded for this index replaces it.
           this.trackView.setIcon(this.loadingImage);
           this.trackView.setShowBorder(true);
           this.updateActions();
        }

        this.trackView.applyBounds();
     }
  }

  /**
   * Stale results for other indexes are dropped. Null image: loading icon while details are still
   * pending, no-art icon once the track is loaded.
   */
  public final void onImageLoaded(int index, Image image) {
     if(this.trackIndex == index) {
        synchronized(this.lock) {
           if(image != null) {
              this.trackView.setIcon(image);
              this.trackView.setShowBorder(false);
           } else if(!this.currentTrack.isLoaded()) {
              this.trackView.setIcon(this.loadingImage);
              this.trackView.setShowBorder(true);
           } else {
              this.trackView.setIcon(this.noArtImage);
              this.trackView.setShowBorder(true);
           }
        }

        this.trackView.applyBounds();
     }
  }

  /**
   * Example: key 4294967298 gives list 1 and entry 2, filling the third icon of the playable
   * add-on dialog while awaitingSearchPick is still set; icons that arrive after the flag is
   * cleared are dropped.
   */
  public final void onIconLoaded(long key, Image image) {
    // Upper 32 bits select the list, lower 32 bits the entry
    int list = (int)(key >> 32);
    int entry = (int)key;
    if(list == 0 && this.awaitingTrackPick) {
       synchronized(this) {
          baseDialog.setItemIcon(entry, image);
          baseDialog.applyBounds();
       }
    } else if(list == 1 && this.awaitingSearchPick) {
       synchronized(this) {
          baseDialog.setItemIcon(entry, image);
          baseDialog.applyBounds();
       }
    }

  }

  /**
   * Works like onIconLoaded but fills the alternate icon of each dialog entry.
   */
  public final void onFocusIconLoaded(long key, Image image) {
    int list = (int)(key >> 32);
    int entry = (int)key;
    if(list == 0 && this.awaitingTrackPick) {
       synchronized(this) {
          baseDialog.setItemAltIcon(entry, image);
          baseDialog.applyBounds();
       }
    } else if(list == 1 && this.awaitingSearchPick) {
       synchronized(this) {
          baseDialog.setItemAltIcon(entry, image);
          baseDialog.applyBounds();
       }
    }

  }

  protected final void onDialogClosed() {
    // When the base class reports a closed dialog, a lyrics request for the current track starts.
    this.startLyricsWork();
  }

  /**
   * Clears lyricsWorker after cancelling, so a later scheduleImageLoad starts a fresh worker.
   */
  private void cancelWork() {
    Worker.cancel(this.lyricsWorker);
    this.lyricsWorker = null;
  }

  /**
   * Always cancels the previous lyrics worker, then starts a new one only when the track lacks
   * details and workHandle is not running.
   */
  private void scheduleImageLoad() {
    this.cancelWork();
    if(!this.currentTrack.isLoaded()) {
       if(!Worker.isRunning(this.workHandle)) {
          this.lyricsWorker = new LyricsWorker(this, null);
          this.lyricsWorker.start();
       }
    }
  }

  private void startShareWork() {
    // Replaces workHandle, so onTaskEvent ignores events still coming from the previous request.
    this.workHandle = RequestFactory.createRequest(this, null);
    this.workHandle.requestConfig();
    this.workHandle.start();
  }

  private void startLyricsWork() {
    this.workHandle = RequestFactory.createRequest(this, null);
    // Example: track id 42 requests the smoid track:42.
    this.workHandle.requestSmoid("track:" + String.valueOf(this.currentTrack.getTrackId()));
    this.workHandle.start();
  }

  public final void onTaskEvent(Object source, int event, Object payload) {
     if(source == this.workHandle) {
        switch(event) {
        case 7:
           // Event 7 carries the media result, handled by handleMedia.
           this.handleMedia(payload);
           break;
        case 8:
        case 10:
           ErrorCodeException error = (ErrorCodeException)payload;
           if(!handleException(error, true)) {
              // A retryable error while a retry is allowed uses it up and restarts with a config
              // request.
              if(AppConfig.isRetryAllowed() && error.canRetry()) {
                 AppConfig.disallowRetry();
                 this.startShareWork();
                 break;
              }

              // pendingAction 20 makes the message's first option rerun the lyrics request.
              this.pendingAction = 20;
              showMessage(getString((short)4416), AppUtil.describe(error), false, error.isRecoverable());
           }
           break;
        case 9:
           if(payload instanceof ServiceError) {
              ServiceError loadError;
              if(!handleLoadError(loadError = (ServiceError)payload)) {
                 // pendingAction 21 makes the message's first option rerun the config request
                 // through startShareWork.
                 this.pendingAction = 21;
                 showMessage(getString((short)4416), AppUtil.describe(loadError), false, loadError.isRecoverable());
              }
           } else if(payload instanceof ConfigResponse) {
              // A config response leads to the lyrics request only when the model matches and
              // showAccountState() returns false.
              AppConfig2.loadServerParams((ConfigResponse)payload);
              if(!super.showAccountState()) {
                 if(AppConfig2.isSameModel()) {
                    this.startLyricsWork();
                 } else {
                    showMessage(getString((short)4416), getString((short)5440), true, false);
                 }
              }
           } else {
              showMessage(getString((short)4416), getString((short)5442), true, false);
           }
        }
     } else if(source == this.shareWorker) {
        switch(event) {
        // Each failure event sets awaitingRetry, so the dialog's left option returns to setup and
        // the right one reopens the share menu; the last event only closes the progress dialog.
        case 65524:
        case 65526:
           this.awaitingRetry = true;
           this.shareInProgress = false;
           showDialog((short)10, getString((short)5979), getString((short)5997), null, null, null, null, getString((short)4619));
           break;
        case 65525:
           this.awaitingRetry = true;
           this.shareInProgress = false;
           showDialog((short)10, null, getString((short)5982), null, null, null, getString((short)5122), getString((short)4619));
           break;
        case 65527:
           hideDialog();
           this.shareInProgress = false;
        }
     }

  }

  /**
   * A retryable ServiceError restarts with a config request; any other error goes to
   * handleLoadError and, when that returns false, to a message with pendingAction 20.
   */
  private void handleMedia(Object result) {
     MediaEvent event;
     if(result instanceof ServiceError) {
        ServiceError error;
        if((error = (ServiceError)result).isRetryable()) {
           this.startShareWork();
           return;
        }

        if(!handleLoadError(error)) {
           this.pendingAction = 20;
           showMessage(getString((short)4416), AppUtil.describe(error), false, error.isRecoverable());
           return;
        }
     } else {
        if(result instanceof MediaEvent) {
           Object payload;
           Image artwork;
           event = (MediaEvent)result;
           // A successful media event restores the single retry that onTaskEvent uses up on a
           // retryable error.
           AppConfig.allowRetry();
           if((payload = event.getPayload()) != null && payload instanceof Track) {
              Track track;
              (track = (Track)payload).setLoaded(true);
              // The record id stores the library index, which is later compared to tell whether the
              // result still matches the screen.
              track.setRecordId(this.pendingTrackIndex);
              AppUtil.removeLongItems(track);
              artwork = StringUtil.decodeImage(track.getArtwork());
              synchronized(this.lock) {
                 if(this.useTagLibrary) {
                    boolean updated = this.tagLibrary.updateRecord(this.pendingTrackIndex, track);
                    this.tagLibrary.clearWindow();
                    // A full library or a failed update calls showConfirm(false) and returns
                    // without touching the view.
                    if(this.tagLibrary.isFull() || !updated) {
                       showConfirm(false);
                       return;
                    }
                 } else {
                    // Details are copied into the existing array entry rather than replacing it in
                    // the array.
                    this.tracks[this.pendingListIndex].copyFrom(track);
                    this.tracks[this.pendingListIndex].setLoaded(true);
                 }

                 // Compares the library index with the record id, or the array index with trackIndex,
                 // so a result for a track the user has left does not replace the view.
                 if(this.useTagLibrary && this.pendingTrackIndex == this.currentTrack.getRecordId() || !this.useTagLibrary && this.pendingListIndex == this.trackIndex) {
                    this.currentTrack = track;
                    this.updateActions();
                    this.trackView.setItem(this.currentTrack);
                    if(artwork != null) {
                       this.trackView.setIcon(artwork);
                       this.trackView.setShowBorder(false);
                    } else {
                       this.trackView.setIcon(this.noArtImage);
                       this.trackView.setShowBorder(true);
                    }

                    // Layout is redone because the new details can change the text height.
                    this.trackView.updateLayout();
                    this.trackView.applyBounds();
                 }

                 return;
              }
           }
        }

     }
  }

  /**
   * A null image removes the advert panel and gives its height back to the detail view; an image
   * creates the panel once and shrinks the view below it.
   */
  public final void onImageLoaded(Item item, Image image) {
     if(image == null) {
        synchronized(this.lock) {
           if(this.advertPanel != null) {
              baseScreenStack.remove(this.advertPanel);
              if(this.activeInput == this.advertPanel) {
                 this.activeInput = this.trackView;
              }
              this.advertPanel = null;
              // Restores the full height from the header down to one pixel above separatorY.
              this.trackView.setBounds(0, baseHeaderHeight, baseCanvas.getWidth(), this.separatorY - 1 - baseHeaderHeight);
              this.trackView.updateLayout();
              this.trackView.applyBounds();
           }
        }
     } else {
        item.setImage(image);
        synchronized(this.lock) {
           if(this.advertPanel == null) {
              if(this.destroyed) {
                 return;
              }

              Balloon panel = showView(this);
              this.advertPanel = panel;
              // Example: header height 30, panel height 40 and separatorY 280 give a top of 70 and
              // a height of 209.
              int top = baseHeaderHeight + panel.getHeight();
              this.trackView.setBounds(0, top, baseCanvas.getWidth(), this.separatorY - 1 - top);
              this.trackView.updateLayout();
              this.trackView.applyBounds();
           }

           this.advertPanel.setItem(item);
           this.advertPanel.applyBounds();
        }
     }

     // Runs on both the null and the image path.
     EventTracker.flush();
  }

  /**
   * Menu items 0 to 3: add-ons, playable add-ons, recommendations and share, each enabled only
   * when there is something for it.
   */
  private void updateActions() {
    if(this.currentTrack.countAddOns() > 0) {
       this.menuView.setItemEnabled(0, true);
    } else {
       this.menuView.setItemEnabled(0, false);
    }

    if(this.currentTrack.countPlayableAddOns() > 0) {
       this.menuView.setItemEnabled(1, true);
    } else {
       this.menuView.setItemEnabled(1, false);
    }

    if(AppConfig2.hasRecommendations()) {
       this.menuView.setItemEnabled(2, true);
    } else {
       this.menuView.setItemEnabled(2, false);
    }

    // Share stays enabled when either the share message or the tweet is present.
    if(this.currentTrack.getShareMessage() == null && this.currentTrack.getTweet() == null) {
       this.menuView.setItemEnabled(3, false);
    } else {
       this.menuView.setItemEnabled(3, true);
    }

    this.menuView.applyBounds();
  }

  public final Track getCurrentTrack() {
    return this.currentTrack;
  }

  /**
   * Static accessors let other classes in the package read or set the screen's private state; each
   * setter returns the value it stored.
   */
  static ServiceRequest getWorkHandle(PlayerScreen screen) {
    return screen.workHandle;
  }

  static Object getLock(PlayerScreen screen) {
    return screen.lock;
  }

  static int setPendingTrackIndex(PlayerScreen screen, int index) {
    screen.pendingTrackIndex = index;
    return index;
  }

  static Track getCurrentTrack(PlayerScreen screen) {
    return screen.currentTrack;
  }

  static int setPendingListIndex(PlayerScreen screen, int index) {
    screen.pendingListIndex = index;
    return index;
  }

  static int getTrackIndex(PlayerScreen screen) {
    return screen.trackIndex;
  }

  static DetailView getTrackView(PlayerScreen screen) {
    return screen.trackView;
  }

  static void startLyricsWorkFor(PlayerScreen screen) {
    screen.startLyricsWork();
  }

  /**
   * A missing class becomes a NoClassDefFoundError, an Error that callers need not declare.
   */
  private static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
