package unnamed;

import java.util.Vector;

/**
 * <p>Listenable family - a {@link Component component} that supports listeners.</p> 
 *
 */
public abstract class ListenableWidget extends Layout {
	
	private Vector listeners;
	
	public final synchronized void addListener(SelectionListener l) {
		if (listeners == null) listeners = new Vector();
		listeners.addElement(l);		
	}
	
	public final synchronized void removeListener(SelectionListener l) {
		if (listeners != null)
			listeners.removeElement(l);	
	}
	
	/**
	 * Runs on the caller's thread without holding the lock, over a copy of the listeners taken
	 * under it, so listeners added or removed during dispatch do not disturb it.
	 */
	protected final void fireEvent(Object param) {
		if (listeners != null) {
			Object[] copy;
			synchronized (this) {
				copy = new Object[listeners.size()];
				listeners.copyInto(copy);
			}
			for (int idx = 0; idx < copy.length; idx++)
				((SelectionListener) copy[idx]).onSelect(this, param);
		}
	}
	
	/**
	 * Allows for inheriting classes to catch the pressed key event
	 */
	public boolean keyPressed(int keyCode, int gameAction) {
		return false;
	}
	
	/**
	 * Allows for inheriting classes to catch the repeated keys
	 */
	public boolean keyRepeated(int keyCode, int gameAction) {
		return false;
	}
	
	/**
	 * Allows for inheriting classes to catch the released key event, where most widgets act
	 */	
	public boolean keyReleased(int keyCode, int gameAction) {
		return false;
	}
	
	/**
	 * Allows for inheriting classes to catch the pressed pointer motion event
	 */
	public boolean pointerPressed(int x, int y) {
		return false;
	}
	
	/**
	 * Allows for inheriting classes to catch the released pointer motion event
	 */
	public boolean pointerReleased(int x, int y) {
		return false;
	}
	
	/**
	 * Allows for inheriting classes to catch the dragged pointer motion event
	 */
	public boolean pointerDragged(int x, int y) {
		return false;
	}
	
}
