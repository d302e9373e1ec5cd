/*
 * A screen that shows an acceptance page in a RichTextField and, once the user accepts, runs a
 * chain of background requests whose step is tracked in the integer state. setState(11) builds the
 * page, 12 shows a wait text and starts the chain, 13 shows a message instead of the page, 15–21
 * mark the running request, and 22 records the outcome and leaves for another screen. Each request
 * reports through onTaskEvent. Success calls resumeFlow, which picks the next step from state and
 * AppConfig2 values. Failure either reruns the step once, guarded by AppConfig's retry flag, or
 * shows a message whose outcome later reaches restartState or resumeFlow. Painting, key handling
 * and page text changes touch htmlView inside lock.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TermsScreen extends BaseScreen implements TaskListener {
   private ServiceRequest currentTask;
   private ShareSender fetchTask;
   private int state;
   /**
    * retryMode is set only when the service name is already known from state 15. It is passed to
    * AppConfig2.setSent on reaching 22 and cleared on the acceptance page.
    */
   private boolean retryMode;
   /**
    * retryCount counts the remaining polls for waitAndRetry and is refilled to 5 when it reaches
    * zero.
    */
   private int retryCount;
   private String agentString;
   private RichTextField htmlView;
   private Object lock = new Object();
   private SourceCatalog purchase;
   /**
    * termsUrl is null when the resource string is empty, and it is passed to every request created
    * by this screen.
    */
   private String termsUrl = null;

   public final void onEnter(Hashtable param) {
      super.onEnter(param);
      baseDataLoaded = false;
      // htmlView is registered as a panel of this screen. onHide removes it again and stops its
      // worker.
      this.htmlView = addPanel(this, true);
      baseHeader.setSlotImage((byte)1, getImage((short)28690));
      this.termsUrl = AppConfig.getResources().getString((short)1028);
      if(this.termsUrl.length() <= 0) {
         this.termsUrl = null;
      }

      this.setState(11);
   }

   public final synchronized void onHide() {
      super.onHide();
      if(this.htmlView != null) {
         baseScreenStack.remove(this.htmlView);
         this.htmlView.stopWorker();
      }

   }

   public final void paint(Graphics g) {
      super.paintBackground(g);
      synchronized(this.lock) {
         this.htmlView.paint(g);
      }

      paintViews(g);
   }

   /**
    * The base screen gets each key first; only unhandled keys reach htmlView, under lock.
    */
   public final boolean onKeyPressed(int keyCode, int gameAction) {
      if(super.onKeyPressed(keyCode, gameAction)) {
         return true;
      } else {
         boolean handled;
         synchronized(this.lock) {
            handled = this.htmlView.keyPressed(keyCode, gameAction);
         }

         return handled;
      }
   }

   public final boolean onKeyRepeated(int keyCode, int gameAction) {
      if(super.onKeyRepeated(keyCode, gameAction)) {
         return true;
      } else {
         boolean handled;
         synchronized(this.lock) {
            handled = this.htmlView.keyRepeated(keyCode, gameAction);
         }

         return handled;
      }
   }

   public final boolean onKeyReleased(int keyCode, int gameAction) {
      if(super.onKeyReleased(keyCode, gameAction)) {
         return true;
      } else {
         synchronized(this.lock) {
            // On the acceptance page with no focused item, FIRE is replayed as a DOWN release
            // after adjustIfOutside is called with the current value.
            if(this.htmlView.getFocusedItem() == null && this.state == 11 && gameAction == Canvas.FIRE) {
               this.htmlView.adjustIfOutside(this.htmlView.getValue(), this.htmlView.getValue());
               return this.htmlView.keyReleased(0, Canvas.DOWN);
            }

            return this.htmlView.keyReleased(keyCode, gameAction);
         }
      }
   }

   public final boolean onSelect(Object source, Object command) {
      // Footer results reach onDialogResult whether or not the base handled the selection, with
      // LEFT taken as confirm. The method returns true only for htmlView selections.
      if(super.onSelect(source, command)) {
         if(source.equals(baseFooter)) {
            this.onDialogResult(TwoSidedItem.LEFT.equals(command));
         }
      } else {
         if(source.equals(baseFooter)) {
            this.onDialogResult(TwoSidedItem.LEFT.equals(command));
         }

         if(source.equals(this.htmlView)) {
            SelectableLabel label;
            String name = (label = (SelectableLabel)command).getAttributeName();
            String value = label.getAttributeValue();
            if(name != null) {
               // Attribute name and value are lower-cased, so the "href", "name" and "terms use"
               // comparisons ignore case.
               name = name.toLowerCase();
            }

            if(value != null) {
               value = value.toLowerCase();
            }

            if("href".equals(name)) {
               if(value.startsWith("action://") && value.length() > 9) {
                  if("terms use".equals(value.substring(9))) {
                     baseMidlet.launchUrl(AppUtil.buildTermsUrl());
                  }
               } else {
                  if(!value.startsWith("http://")) {
                     value = new StringBuffer().append("http://").append(value).toString();
                  }

                  baseMidlet.launchUrl(value);
               }
            } else if("name".equals(name) && "terms use".equals(value)) {
               baseMidlet.launchUrl(AppUtil.buildTermsUrl());
            }

            return true;
         }
      }

      return false;
   }

   private void onDialogResult(boolean confirm) {
      // With pending action 4, confirm reruns the current step and cancel returns to the
      // acceptance page; either way the dialog is hidden and the pending action cleared.
      if(basePendingAction == 4) {
         if(confirm) {
            this.restartState();
         } else {
            this.setState(11);
         }

         hideDialog();
         basePendingAction = 0;
      } else if(this.state == 11) {
         if(confirm) {
            this.setState(12);
         } else {
            baseMidlet.notifyDestroyed();
         }
      } else if(this.state < 22 && !confirm) {
         if(this.currentTask != null) {
            this.currentTask.terminate();
         }

         if(this.fetchTask != null) {
            this.fetchTask.terminate();
         }

         this.setState(11);
      }

   }

   protected final void onDialogClosed() {
      this.resumeFlow();
   }

   private void setState(int value) {
      this.state = value;
      StringBuffer buffer;
      switch(this.state) {
      case 11:
         // A build that requires signing but runs unsigned goes to state 13 instead of showing the
         // page.
         boolean requiresSigning = AppConfig.getResources().getBoolean((short)772);
         if(requiresSigning && !DeviceInfo.isSigned()) {
            this.setState(13);
            return;
         }

         boolean encore = false;
         // When this device property equals "true", ignoring case, a different intro text is used.
         String property = DeviceInfo.getProperty("Shazam-Is-Encore");
         if(property != null) {
            encore = property.toLowerCase().equals("true");
         }

         baseFooter.setLeftText(baseResources.getResourceText((short)6670));
         baseFooter.setRightText(baseResources.getResourceText((short)4617));
         baseFooter.applyBounds();
         this.retryMode = false;
         this.purchase = null;
         buffer = new StringBuffer();
         if(encore) {
            buffer.append(getString((short)6692));
         } else {
            buffer.append(getString(AppConfig.hasResource()?(short)6674:6671));
         }

         buffer.append("<br/><br/>");
         buffer.append(getString((short)6672));
         // The button's name is what onSelect matches to open the terms address.
         buffer.append("<br/><br/><button name=\"terms use\">");
         buffer.append(getString((short)5154));
         buffer.append("</button><br/>");
         synchronized(this.lock) {
            this.htmlView.setText(RichTextField.formatText(buffer.toString(), null));
            this.htmlView.updateLayout();
            this.htmlView.resetSelection();
            // The break inside synchronized leaves the switch and releases the lock.
            break;
         }
      case 12:
         // The left soft label is cleared, leaving only a right label while the chain runs from
         // startConfigRequest.
         baseFooter.setLeftText(null);
         baseFooter.setRightText(baseResources.getResourceText((short)4611));
         (buffer = new StringBuffer()).append(getString((short)6673));
         synchronized(this.lock) {
            this.htmlView.setText(RichTextField.formatText(buffer.toString(), null));
            this.htmlView.updateLayout();
            this.htmlView.resetSelection();
         }

         this.startConfigRequest();
         return;
      case 13:
         baseFooter.setLeftText(null);
         baseFooter.applyBounds();
         (buffer = new StringBuffer()).append(getString((short)6712));
         synchronized(this.lock) {
            this.htmlView.setText(RichTextField.formatText(buffer.toString(), null));
            this.htmlView.updateLayout();
            this.htmlView.resetSelection();
            break;
         }
      // request states only record the current step
      case 15:
         return;
      case 16:
         return;
      case 17:
         return;
      case 18:
         return;
      case 19:
         return;
      case 20:
         return;
      case 21:
         return;
      case 22:
         // retryMode is recorded first. Then any of the four AppConfig2 states leads to the intent
         // screen, and every other case leads to the home screen.
         AppConfig2.setSent(this.retryMode);
         boolean showAbout = AppConfig2.isStateOne() || AppConfig2.isStateSix() || AppConfig2.isStateFive() || AppConfig2.isStateThree();
         if(showAbout) {
            showIntentScreen(true, 2);
            return;
         }

         showHomeScreen(true);
         break;
      default:
         break;
      }

   }

   /**
    * Every start method follows the same order: set the state, create a request with termsUrl,
    * configure it, then start it. The state must be set first because onTaskEvent and resumeFlow
    * branch on it.
    */
   private void startConfigRequest() {
      this.setState(15);
      this.currentTask = RequestFactory.createRequest(this, this.termsUrl);
      this.currentTask.requestConfig();
      this.currentTask.start();
   }

   private void startRetry() {
      this.setState(16);
      this.currentTask = RequestFactory.createRequest(this, this.termsUrl);
      this.currentTask.prepare(AppConfig2.getRegUrl());
      this.currentTask.start();
   }

   private void startLoad() {
      this.setState(17);
      this.currentTask = RequestFactory.createRequest(this, this.termsUrl);
      this.currentTask.requestConfig();
      this.currentTask.start();
   }

   private void startAgentFetch() {
      this.setState(18);
      StringBuffer buffer;
      (buffer = new StringBuffer()).append(AppConfig2.getRegWord());
      buffer.append(' ');
      buffer.append(AppConfig2.getDeviceId());
      buffer.append('#');
      buffer.append(AppConfig.buildCacheKey());
      this.agentString = buffer.toString();
      String regCode = AppConfig2.getRegCode();
      this.fetchTask = new ShareSender(this, regCode, this.agentString, baseResources.getBoolean((short)1796));
      this.fetchTask.start();
   }

   /**
    * The 5-second pause runs on the calling thread, and an interrupt abandons the step without
    * changing state. Through resumeFlow in state 19 this yields up to five polls before the
    * failure message.
    */
   private void waitAndRetry() {
      if(this.retryCount <= 0) {
         this.retryCount = 5;
      }

      try {
         Thread.sleep(5000L);
      } catch (InterruptedException e) {
         return;
      }

      this.setState(19);
      --this.retryCount;
      this.currentTask = RequestFactory.createRequest(this, this.termsUrl);
      this.currentTask.requestConfig();
      this.currentTask.start();
   }

   private void startPurchase() {
      // With no tag list URL the list step is skipped and the chain goes straight to the state 21
      // request.
      if(AppConfig2.getTagListUrl() == null) {
         this.startNotice();
         return;
      }

      this.setState(20);
      this.currentTask = RequestFactory.createRequest(this, this.termsUrl);
      // The list request is made with arguments 0 and 10.
      this.currentTask.requestListPaged(AppConfig2.getTagListUrl(), 0, 10);
      this.currentTask.start();
   }

   private void startNotice() {
      this.setState(21);
      this.currentTask = RequestFactory.createRequest(this, this.termsUrl);
      this.currentTask.requestUserDetails(null);
      this.currentTask.start();
   }

   /**
    * Reruns the step named by state; states outside 15–21 are ignored.
    */
   private void restartState() {
      switch(this.state) {
      case 15:
         this.startConfigRequest();
         break;
      case 16:
         this.startRetry();
         break;
      case 17:
         this.startLoad();
         break;
      case 18:
         this.startAgentFetch();
         break;
      case 19:
         this.waitAndRetry();
         break;
      case 20:
         this.startPurchase();
         break;
      case 21:
         this.startNotice();
      }

   }

   private void resumeFlow() {
      // One automatic retry is re-armed for each new step, and onTaskEvent spends it through
      // disallowRetry.
      AppConfig.allowRetry();
      switch(this.state) {
      // From 15: a missing device id shows an error, a registration URL leads to 16, a known
      // service name leads to 20 with retryMode set, and otherwise 17 follows.
      case 15:
         if(AppConfig2.getDeviceId() == null) {
            showMessage(baseResources.getResourceText((short)4416), baseResources.getResourceText((short)5440), true, false);
         } else if(AppConfig2.getRegUrl() != null) {
            this.startRetry();
         } else if(AppConfig2.getServiceName() != null) {
            this.retryMode = true;
            this.startPurchase();
         } else {
            this.startLoad();
         }
         break;
      case 16:
         this.startLoad();
         break;
      case 17:
         // From 17: a known service name leads to 20, missing registration shows an error, and
         // otherwise the agent fetch in 18 runs.
         if(AppConfig2.getServiceName() != null) {
            this.startPurchase();
         } else if(!AppConfig2.hasRegistration()) {
            showMessage(baseResources.getResourceText((short)4416), baseResources.getResourceText((short)5440), true, false);
         } else {
            this.startAgentFetch();
         }
         break;
      case 18:
         this.waitAndRetry();
         break;
      case 19:
         if(AppConfig2.getServiceName() != null) {
            this.startPurchase();
         } else if(this.retryCount > 0) {
            this.waitAndRetry();
         } else {
            showMessage(baseResources.getResourceText((short)4416), baseResources.getResourceText((short)5446), false, true);
         }
         break;
      case 20:
         this.startNotice();
      }

   }

   public final void onTaskEvent(Object source, int event, Object param) {
      // Events from any task other than the current one are ignored, so a terminated or replaced
      // request cannot move the flow.
      if(source == this.currentTask) {
         switch(event) {
         case 7:
            if(param instanceof ServiceError) {
               ServiceError error;
               if((error = (ServiceError)param).isLimitReached()) {
                  showMessage(baseResources.getResourceText((short)4416), AppUtil.describe(error), false, false);
               } else if(!handleLoadError(error)) {
                  // In state 20, error codes 3001 and 3016 do not stop the chain; resumeFlow moves
                  // on to the state 21 request.
                  if(this.state == 20 && (error.getErrorCode() == 3001 || error.getErrorCode() == 3016)) {
                     this.resumeFlow();
                  } else if(AppConfig.isRetryAllowed() && error.isInformational()) {
                     AppConfig.disallowRetry();
                     this.restartState();
                  } else {
                     showMessage(baseResources.getResourceText((short)4416), AppUtil.describe(error), false, error.isRecoverable());
                  }
               }
            } else if(param instanceof SourceCatalog) {
               // A SourceCatalog result from any request stores the session and ends the chain in
               // state 22.
               AppConfig.allowRetry();
               this.purchase = (SourceCatalog)param;
               AppConfig2.applySession(this.purchase);
               this.setState(22);
            } else if(param instanceof TextNode) {
               AppConfig.allowRetry();
               TextNode node;
               if((node = (TextNode)param).getText() == null) {
                  showMessage(baseResources.getResourceText((short)4416), baseResources.getResourceText((short)5445), false, false);
               } else {
                  AppConfig2.setDeviceId(node);
                  this.resumeFlow();
               }
            } else if(param instanceof ResultBatch) {
               ResultBatch batch;
               Track[] tracks;
               // Only a non-empty batch replaces the stored tag library; an empty one keeps the
               // existing entries.
               if((tracks = (Track[])(batch = (ResultBatch)param).toArray()).length > 0) {
                  RecordCache cache;
                  (cache = AppConfig.getTagLibrary()).deleteStore();

                  for(int i = 0; i < tracks.length; ++i) {
                     cache.saveEntry(tracks[i]);
                  }
               }

               this.resumeFlow();
            } else {
               showMessage(baseResources.getResourceText((short)4416), baseResources.getResourceText((short)5440), true, false);
            }
            break;
         case 8:
         // Events 8 and 10 carry an ErrorCodeException. If handleException declines it, one retry
         // is allowed when the exception permits it.
         case 10:
            ErrorCodeException exception;
            if(!handleException(exception = (ErrorCodeException)param, false)) {
               if(AppConfig.isRetryAllowed() && exception.canRetry()) {
                  AppConfig.disallowRetry();
                  this.restartState();
               } else {
                  AppUtil.describe(exception);
                  showMessage(baseResources.getResourceText((short)4416), AppUtil.describe(exception), false, exception.isRecoverable());
               }
            }
            break;
         case 9:
            if(param instanceof ServiceError) {
               ServiceError error;
               if((error = (ServiceError)param).isLimitReached()) {
                  showMessage(baseResources.getResourceText((short)4416), AppUtil.describe(error), false, false);
               } else if(!handleLoadError(error)) {
                  if(AppConfig.isRetryAllowed() && error.isInformational()) {
                     AppConfig.disallowRetry();
                     this.restartState();
                  } else {
                     showMessage(baseResources.getResourceText((short)4416), AppUtil.describe(error), false, error.isRecoverable());
                  }
               }
            } else if(param instanceof ConfigResponse) {
               // The server parameters are loaded first. The chain continues only if
               // showAccountState did not take over and AppConfig2 reports the same model.
               AppConfig2.loadServerParams((ConfigResponse)param);
               if(!super.showAccountState()) {
                  if(AppConfig2.isSameModel()) {
                     this.resumeFlow();
                  } else {
                     showMessage(baseResources.getResourceText((short)4416), baseResources.getResourceText((short)5440), true, false);
                  }
               }
            } else {
               showMessage(baseResources.getResourceText((short)4416), baseResources.getResourceText((short)5442), true, false);
            }
            break;
         default:
            break;
         }
      } else if(source == this.fetchTask) {
         // For the agent fetch, event 2 continues the chain and event 3 shows an error message.
         switch(event) {
         case 2:
            this.resumeFlow();
            break;
         case 3:
            showMessage(baseResources.getResourceText((short)4416), baseResources.getResourceText((short)5440), true, false);
         }
      }

   }
}
