package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Base MIDP canvas class.<br />
 * <br />
 * This class adds in key-code correcting.
 */
public abstract class KeyCanvas extends Canvas {
    
    /**
     * Key code of the left soft key.
     */
    private int leftSoftKey = 9999;
    
    /**
     * Alternate key code mapped to the left soft key.
     */
    private int leftSoftKeyAlt = 9999;
    
    /**
     * Key code of the right soft key.
     */
    private int rightSoftKey = 9999;
    
    /**
     * Alternate key code mapped to the right soft key.
     */
    private int rightSoftKeyAlt = 9999;
    
    /**
     * Key code for navigate-back behavior.
     */
    private int backKey = 9999;
    
    /**
     * Key code for clear behavior.
     */
    private int clearKey = 9999;
    
    /**
     * Constructor.
     */
    public KeyCanvas() {
        // Key codes are probed through the names the device reports. A probe that throws is
        // skipped and the next one is tried.
        super();
        
        // Unspecified key behavior to start
        setSoftKeys(9999, 9999, false);
        
        // Check for send/call; recognized but not remapped
        try {
            String keyName = getKeyName(-10).toUpperCase();
            if(keyName.indexOf("SEND") >= 0 || keyName.indexOf("CALL") >= 0) {
            }
        } catch(Throwable t) {
            // Forget it
        }
        
        // Check for clear
        try {
            String keyName = getKeyName(-16).toUpperCase();
            if(keyName.indexOf("CLEAR") >= 0) {
                // Some devices report CLEAR on -16.
                clearKey = -16;
            }
        } catch(Throwable t) {
            // Forget it
        }
        
        // Check for back/end
        try {
            String keyName = getKeyName(-11).toUpperCase();
            if(keyName.indexOf("BACK") >= 0) {
                // Whether -11 is BACK, or an END key that is not paired with POWER on -12, it acts
                // as back, and -8 then becomes clear.
                backKey = -11;
                clearKey = -8;
            } else if(keyName.equals("END") && !getKeyName(-12).toUpperCase().equals("POWER")) {
                backKey = -11;
                clearKey = -8;
            }
        } catch(Throwable t) {
            // Forget it
        }
        
        // Check for other clear indications
        try {
            String keyName = getKeyName(-8).toUpperCase();
            if(keyName.indexOf("CLEAR") >= 0) {
                // A CLEAR on -8 fills only the roles that earlier checks left unassigned.
                if(backKey == 9999) {
                    backKey = -8;
                }
                if(clearKey == 9999) {
                    clearKey = -8;
                }
            }
        } catch(Throwable t) {
            // Forget it
        }
        
        // Check for soft keys on -10, -11
        try {
            String keyName1 = getKeyName(-10).toUpperCase();
            if(keyName1.indexOf("SOFT") >= 0 && getKeyName(-11).toUpperCase().indexOf("SOFT") >= 0) {
                // Soft keys found on -10 and -11 take the first match. Back and clear then use key
                // code 8, and the constructor returns early.
                setSoftKeys(-10, -11, false);
                backKey = 8;
                clearKey = 8;
                return;
            }
        } catch(Throwable t) {
            // Forget it
        }
        
        // Check for soft keys on -6, -7
        try {
            String keyName = getKeyName(-6).toUpperCase();
            if(keyName.indexOf("SOFT") >= 0) {
                setSoftKeys(-6, -7, false);
                return;
            }
        } catch(Throwable t) {
            // Forget it
        }
        
        // Check for soft keys on -21, -22
        try {
        	String keyName = getKeyName(-21).toUpperCase();
        	if(keyName.indexOf("SOFT") >= 0) {
        		setSoftKeys(-21, -22, false);
        		return;
        	}
        } catch(Throwable t) {
        	// Forget it
        }
        
        // Check for soft keys on 21, 22
        try {
        	String keyName = getKeyName(21).toUpperCase();
        	if(keyName.indexOf("SOFT") >= 0) {
        		setSoftKeys(21, 22, false);
        		return;
        	}
        } catch(Throwable t) {
        	// Forget it
        }        
        
        // Check for a trackball-style key set
        try {
            String keyName = getKeyName(-8).toUpperCase();
            if(keyName.indexOf("TRACK") >= 0) {
                setSoftKeys(113, 111, false);
                return;
            }
        } catch(Throwable t) {
            // Forget it
        }
        
        // General fallback
        setSoftKeys(-6, -7, false);
    }
    
    /**
     * Returns the left soft key code.
     * @return Left soft key code.
     */
    public final int getLeftSoftKey() {
        return leftSoftKey;
    }
    
    /**
     * Returns the right soft key code.
     * @return Right soft key code.
     */
    public final int getRightSoftKey() {
        return rightSoftKey;
    }
    
    /**
     * Returns the back key code.
     * @return Back key code.
     */
    public final int getBackKey() {
        return backKey;
    }
    
    /**
     * Returns the clear key code.
     * @return Clear key code.
     */
    public final int getClearKey() {
        return clearKey;
    }

    /**
     * Both alternate codes are always reset to 9999. alsoClearAlt is not used.
     */
    private void setSoftKeys(int left, int right, boolean alsoClearAlt) {
        leftSoftKey = left;
        rightSoftKey = right;
        leftSoftKeyAlt = 9999;
        rightSoftKeyAlt = 9999;
    }
    
    protected final int mapKeyCode(int keyCode) {
        // A primary soft key code passes through unchanged. A matching alternate code maps to its
        // primary.
        if(keyCode == leftSoftKey || keyCode == rightSoftKey) {
            return keyCode;
        } else if(leftSoftKeyAlt != 9999 && keyCode == leftSoftKeyAlt) {
            return leftSoftKey;
        } else if(rightSoftKeyAlt != 9999 && keyCode == rightSoftKeyAlt) {
            return rightSoftKey;
        }
        return keyCode;
    }
}
