/*
 * Menu page that lays out a vertical list of items under an optional title band and slides them in
 * and out with staggered, eased motion. show and hide set the animation state and its start time.
 * advanceTime turns the time since animStart into item offsets, paint draws them, and handleKey
 * acts only once the slide-in has settled. When the slide-out ends, the index of the selected
 * focused item goes to the owner as a delayed event. The commands vector runs parallel to items so
 * soft-key commands can be added and removed with the panel.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class MenuPanel extends MenuItem
{
	/**
	 * Shared by every panel and set to minus the screen width in each constructor; it is the x
	 * that enabled items slide in from.
	 */
	static int slideOffset = -132;
	static int padding = 2;
	GameState owner;
	Vector items;
	int top;
	int areaHeight;
	int contentY;
	int selectedIndex;
	int gap;
	String title;
	long animStart;
	/**
	 * -1 idle, 0 settled, 1 sliding in, 2 sliding out; only 0 accepts keys.
	 */
	int state;
	int titleX;
	int titleY;
	int currentTitleX;
	/**
	 * Holds one entry per item at the same index: a Command, or Integer 0 as a placeholder when
	 * the item gets none.
	 */
	Vector commands;
	Font titleFont;

	MenuPanel(GameState tg, int pTop, int ah, String text, int pTitleX, int pTitleY, int g, boolean enabled)
	{
		super(enabled);
		slideOffset = -DeviceConfig.screenWidth;
		items = new Vector(5, 5);
		commands = new Vector(5, 5);
		gap = g;
		owner = tg;
		titleX = pTitleX;
		currentTitleX = titleX;
		titleY = pTitleY;
		top = pTop;
		visible = true;
		areaHeight = ah;
		titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		// The title is centred vertically inside titleBand, and 3 pixels are added to adjust it.
		padding = (titleBand.getHeight() - titleFont.getHeight()) / 2;
		padding += 3;
		// With a title, the item area starts below the band and loses the band's height.
		if (text != null) {
			title = Main.fitText(text.toUpperCase(), titleFont, titleBand.getWidth() - 4);
			top += titleBand.getHeight();
			areaHeight -= titleBand.getHeight();
		}
		contentY = 0;
		state = -1;
	}
	final void addItem(MenuItem i)
	{
		// Items take the panel's enabled flag, which decides whether their settled offsetX is 0 or
		// the screen width.
		i.enabled = enabled;
		items.addElement(i);
		if (i.focused && DeviceConfig.useCommands) {
			commands.addElement(new Command(i.command, Command.SCREEN, 2));
		} else {
			commands.addElement(new Integer(0));
		}
		// Each addition reselects the first visible item and lays the list out again.
		updateSelection();
		layoutItems();
	}
	final void clear()
	{
		selectedIndex = -1;
		items.removeAllElements();
		commands.removeAllElements();
		state = -1;
	}
	/**
	 * Picks the first visible item, or -1 when none is visible or the list is empty.
	 */
	final void updateSelection()
	{
		int count = items.size();
		selectedIndex = -1;
		MenuItem m;
		for (int i = 0; i < count; i++) {
			m = (MenuItem) items.elementAt(i);
			if (m.visible) {
				selectedIndex = i;
				break;
			}
		}
	}
	final int totalHeight()
	{
		int count = items.size();
		int total = 0;
		for (int i = 0; i < count; i++) {
			MenuItem m = (MenuItem) items.elementAt(i);
			total += m.getHeight();
		}
		// Gaps go only between items: heights 20, 20 and 20 with a gap of 4 total 68, and an empty
		// list gives minus the gap.
		total += gap * (count - 1);
		return total;
	}
	final void layoutItems()
	{
		int count = items.size();
		int total = totalHeight();
		// When the items are taller than the area they are pinned to top. Otherwise they are
		// centred, so 20 spare pixels give top + 10.
		contentY = areaHeight - total;
		if (contentY < 0) {
			contentY = top;
		} else {
			contentY = top + contentY / 2;
		}
		int cy = contentY;
		MenuItem m;
		for (int i = 0; i < count; i++) {
			m = (MenuItem) items.elementAt(i);
			m.offsetY = cy;
			cy += m.getHeight() + gap;
		}
	}
	final void show(long t, BaseCanvas canvas)
	{
		int count = items.size();
		layoutItems();
		state = 1;
		updateSelection();
		animStart = t;
		MenuItem m;
		if (selectedIndex != -1) {
			m = (MenuItem) items.elementAt(selectedIndex);
			m.tick(t);
		}
		// Called at once so items already sit at their starting offsets before the next paint.
		advanceTime(t);
		if (DeviceConfig.useCommands) {
			int c = commands.size();
			for (int i = 0; i < c; i++) {
				if (commands.elementAt(i) instanceof Command) {
					canvas.addCommand((Command) commands.elementAt(i));
				}
			}
		}
	}
	final void hide(long t, BaseCanvas canvas)
	{
		state = 2;
		animStart = t;
		advanceTime(t);
		if (DeviceConfig.useCommands) {
			int c = commands.size();
			// The listener is detached while commands are removed and is then set back to the
			// canvas.
			canvas.setCommandListener(null);
			for (int i = 0; i < c; i++) {
				if (commands.elementAt(i) instanceof Command) {
					canvas.removeCommand((Command) commands.elementAt(i));
				}
			}
			canvas.setCommandListener(canvas);
		}
	}
	/**
	 * Returns the first ScrollingLabel, other than the current selection, whose selected flag is
	 * set, or -1.
	 */
	final int findPreferredIndex()
	{
		int count = items.size();
		int i = 0;
		MenuItem m;
		ScrollingLabel sl;
		for (; i < count; i++) {
			if (i != selectedIndex) {
				m = (MenuItem) items.elementAt(i);
				if (m instanceof ScrollingLabel) {
					sl = (ScrollingLabel)m;
					if (sl.selected) {
						return i;
					}
				}
			}
		}
		return -1;
	}
	final void advanceTime(long t)
	{
		int count = items.size();
		switch (state) {
			case -1	:
				break;
			case 0	: {
				MenuItem m;
				for (int i = 0; i < count; i++) {
					m = (MenuItem) items.elementAt(i);
					if (enabled) {
						m.offsetX = 0;
					} else {
						m.offsetX = DeviceConfig.screenWidth;
					}
					m.advanceTime(t);
				}
				currentTitleX = titleX;
				break;
			}
			case 1	: {
				// A clock that runs backwards drops the panel to idle. Past 1000 ms the panel
				// settles through state 0, which snaps every item to its final offset, so items
				// still mid-slide land there.
				long elapsed = t - animStart;
				if (elapsed < 0L) {
					state = -1;
					advanceTime(t);
				} else if (elapsed >= 1000L) {
					state = 0;
					advanceTime(t);
				} else {
					// Elapsed ms scale to 0-1024 per second, and item i runs 50 units behind item
					// i-1. With three items at 500 ms, items 0, 1 and 2 get 512, 462 and 412
					// before easing.
					int phase = (int) (elapsed * 1024L / 1000L - 50 * count);
					MenuItem m;
					int p;
					int eased;
					for (int i = 0; i < count; i++) {
						m = (MenuItem) items.elementAt(i);
						p = phase + 50 * (count - i);
						if (p < 0) {
							p = 0;
						}
						if (p > 1023) {
							p = 1023;
						}
						eased = Main.easeTable[p];
						if (enabled) {
							// An eased value of 0 leaves the item at slideOffset and 1023 puts it
							// at 0. Disabled panels end at the screen width instead.
							m.offsetX = slideOffset * (1023 - eased) / 1023;
						} else {
							m.offsetX = DeviceConfig.screenWidth - slideOffset * (1023 - eased) / 1023;
						}
						m.advanceTime(t);
					}
					// The title runs on a 500 ms scale plus a 50-unit lead per extra item, so it
					// moves ahead of the items.
					eased = (int) (elapsed * 1023L / 500L);
					p = eased + 50 * (count - 1);
					if (p < 0) {
						p = 0;
					}
					if (p > 1023) {
						p = 1023;
					}
					eased = Main.easeTable[p];
					// The title x eases from slideOffset toward titleX as the clamped phase reaches
					// 1023, and lands exactly on titleX.
					currentTitleX = titleX + (slideOffset - titleX) * (1023 - eased) / 1023;
				}
				break;
			}
			case 2	: {
				long elapsed = t - animStart;
				if (elapsed < 0L) {
					state = -1;
					advanceTime(t);
				} else if (elapsed >= 1000L) {
					// After 1000 ms the panel goes idle and, if the selected item is focused, its
					// index is sent to the owner as a delayed event.
					state = -1;
					advanceTime(t);
					MenuItem m;
					if (selectedIndex != -1) {
						m = (MenuItem) items.elementAt(selectedIndex);
						if (m.focused) {
							owner.dispatchDelayedEvent(m.index);
						}
					}
					for (int i = 0; i < count; i++) {
						m = (MenuItem) items.elementAt(i);
					}
				} else {
					int phase = (int) (elapsed * 1023L / 1000L);
					MenuItem m;
					int p;
					int eased;
					for (int i = 0; i < count; i++) {
						m = (MenuItem) items.elementAt(i);
						if (selectedIndex == i) {
							// The selected item follows its own curve, elapsed*1023/500 - 900, so
							// it holds still for about 440 ms and is fully out by about 940 ms.
							eased = (int) (elapsed * 1023L / 500L);
							p = eased + 50 - 1000 + 50;
							if (p < 0) {
								p = 0;
							}
							if (p > 1023) {
								p = 1023;
							}
							eased = Main.easeTable[p];
							if (enabled) {
								m.offsetX = slideOffset * eased / 1023;
							} else {
								m.offsetX = DeviceConfig.screenWidth - slideOffset * eased / 1023;
							}
						} else {
							// Other items move outward from the start, and each lower index is 50
							// units further ahead.
							p = phase + 50 * (count - i);
							if (p < 0) {
								p = 0;
							}
							if (p > 1023) {
								p = 1023;
							}
							eased = Main.easeTable[p];
							if (enabled) {
								m.offsetX = slideOffset * eased / 1023;
							} else {
								m.offsetX = DeviceConfig.screenWidth - slideOffset * eased / 1023;
							}
						}
						m.advanceTime(t);
					}
					eased = (int) (elapsed * 1023L / 500L);
					p = eased + 50 * (count - 1);
					if (p < 0) {
						p = 0;
					}
					if (p > 1023) {
						p = 1023;
					}
					eased = Main.easeTable[p];
					currentTitleX = titleX + (slideOffset - titleX) * eased / 1023;
				}
			}
		}
	}
	final void paint(Graphics g, int s)
	{
		int count = items.size();
		MenuItem m;
		int selState;
		// The title is drawn only when the panel is not idle, centred in the band and moved down
		// by padding.
		if (title != null && state != -1) {
			g.setFont(titleFont);
			g.drawImage(titleBand, currentTitleX, titleY, Graphics.TOP | Graphics.LEFT);
			g.setColor(16777215);
			g.drawString(title, currentTitleX + (titleBand.getWidth() >> 1), titleY + padding, Graphics.TOP | Graphics.HCENTER);
		}
		for (int i = 0; i < count; i++) {
			m = (MenuItem) items.elementAt(i);
			if (selectedIndex == i) {
				// The selected item paints with 1, or with 2 while sliding out; all others paint
				// with 0.
				selState = (state == 2 ? 2 : 1);
			} else {
				selState = 0;
			}
			m.paint(g, selState);
		}
	}
	protected final void handleKey(int keyCode, long t, BaseCanvas canvas)
	{
		// Keys are ignored while the panel is sliding or idle.
		if (state != 0) {
			return;
		}
		System.currentTimeMillis();
		MenuItem m;
		int count = items.size();
		int preferred;
		ScoreEntry se;
		ScrollingLabel sl;
		ScrollText st;
		int next;
		// A selected ScoreEntry takes this key itself and returns early, so it does not get the
		// key twice. Otherwise the flagged ScrollingLabel from findPreferredIndex is dispatched
		// and, unless that call returns true, it becomes the selection and the panel hides.
		if (keyCode == DeviceConfig.keySoftRight || (DeviceConfig.lastState == 37 && keyCode == -12)) {
			if (selectedIndex != -1) {
				m = (MenuItem) items.elementAt(selectedIndex);
				if (m instanceof ScoreEntry) {
					se = (ScoreEntry)m;
					se.keyPressed(keyCode, t);
					return;
				}
			}
			preferred = findPreferredIndex();
			if (preferred != -1) {
				m = (MenuItem) items.elementAt(preferred);
				if (m instanceof ScrollingLabel) {
					sl = (ScrollingLabel)m;
					if (!owner.dispatchImmediateEvent(sl.index)) {
						selectedIndex = preferred;
						hide(t, canvas);
					}
				}
			}
		} else if (keyCode == DeviceConfig.keyFire) {
			// Fire and down act alike: ScoreEntry and ScrollingLabel hide the panel when the owner
			// returns false, while ScrollText advances when it returns true.
			if (selectedIndex != -1) {
				m = (MenuItem) items.elementAt(selectedIndex);
				if (m instanceof ScoreEntry) {
					se = (ScoreEntry)m;
					if (!owner.dispatchImmediateEvent(se.index)) {
						hide(t, canvas);
					}
				} else if (m instanceof ScrollingLabel) {
					sl = (ScrollingLabel)m;
					if (!owner.dispatchImmediateEvent(sl.index)) {
						hide(t, canvas);
					}
				} else if (m instanceof ScrollText) {
					st = (ScrollText)m;
					if (owner.dispatchImmediateEvent(st.index)) {
						st.advance();
					}
				}
			}
		} else if (keyCode == DeviceConfig.keyDown) {
			if (selectedIndex != -1) {
				m = (MenuItem) items.elementAt(selectedIndex);
				if (m instanceof ScoreEntry) {
					se = (ScoreEntry)m;
					if (!owner.dispatchImmediateEvent(se.index)) {
						hide(t, canvas);
					}
				} else if (m instanceof ScrollingLabel) {
					sl = (ScrollingLabel)m;
					if (!owner.dispatchImmediateEvent(sl.index)) {
						hide(t, canvas);
					}
				} else if (m instanceof ScrollText) {
					st = (ScrollText)m;
					if (owner.dispatchImmediateEvent(st.index)) {
						st.advance();
					}
				}
			}
		} else if (keyCode == DeviceConfig.keyRight && selectedIndex != -1) {
			// Focus wraps around and skips invisible items. If nothing else is visible, selection
			// stays where it is; with no visible item at all, nothing is selected and the key is
			// ignored.
			next = (selectedIndex + 1) % count;
			while (next != selectedIndex) {
				m = (MenuItem) items.elementAt(next);
				if (m.visible) {
					break;
				}
				next = (next + 1) % count;
			}
			if (next != selectedIndex) {
				selectedIndex = next;
				if (selectedIndex != -1) {
					m = (MenuItem) items.elementAt(selectedIndex);
					m.tick(t);
				}
			}
		} else if (keyCode == DeviceConfig.keyLeft && selectedIndex != -1) {
			// Adding count before the modulo keeps the index non-negative, so from 0 with four
			// items it becomes 3.
			next = (selectedIndex - 1 + count) % count;
			while (next != selectedIndex) {
				m = (MenuItem) items.elementAt(next);
				if (m.visible) {
					break;
				}
				next = (next - 1 + count) % count;
			}
			if (next != selectedIndex) {
				selectedIndex = next;
				if (selectedIndex != -1) {
					m = (MenuItem) items.elementAt(selectedIndex);
					m.tick(t);
				}
			}
		}
		// A selected ScoreEntry receives every key that reaches this point, including fire and
		// down after their dispatch.
		if (selectedIndex != -1) {
			m = (MenuItem) items.elementAt(selectedIndex);
			if (m instanceof ScoreEntry) {
				se = (ScoreEntry)m;
				se.keyPressed(keyCode, t);
			}
		}
	}
}
