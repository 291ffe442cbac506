/*
 * Growable array of ItemInfo plus a menu cursor and scroll window. Entries with the same itemId
 * are merged: add raises the existing count instead of storing a second entry, and remove lowers
 * the count before dropping an entry. handleNavigation moves the cursor on key presses and shifts
 * scrollOffset so the cursor stays within visibleCount rows.
 */
package unnamed;

public final class ObjectList {
	public ItemInfo[] items;
	public int size;
	public int cursor;
	public int scrollOffset;
	public boolean focused;
	public int visibleCount;

	/**
	 * Every slot is filled with a fresh ItemInfo and counted in size.
	 */
	public ObjectList(int initialSize) {
		this.resize(initialSize);
		this.cursor = 0;
		this.scrollOffset = 0;
		this.focused = false;
	}

	/**
	 * Starts empty with room for 10; visibleCount stays 0 until setCursorWindow.
	 */
	public ObjectList() {
		this.items = new ItemInfo[10];
	}

	public final void resize(int size) {
		this.size = size;
		this.items = new ItemInfo[size];
		for (int i = 0; i < size; i++) {
			this.items[i] = new ItemInfo();
		}
	}

	public final void addById(int itemId) {
		this.add(new ItemInfo(itemId));
	}

	/**
	 * A duplicate itemId only increments the stored entry's count, and the passed object is
	 * dropped. The filter methods store the same ItemInfo references, so a change made through a
	 * filtered list also shows in this one.
	 */
	public final boolean add(ItemInfo item) {
		if (item == null) {
			return false;
		}
		ItemInfo existing;
		if ((existing = this.findById(item.itemId)) != null) {
			existing.count++;
			return true;
		}
		this.ensureCapacity(this.size + 1);
		this.items[this.size++] = item;
		return true;
	}

	/**
	 * Only the upper bound is checked here; a negative index throws from the array access.
	 */
	public final void set(ItemInfo item, int index) {
		if (index >= this.size) {
			throw new ArrayIndexOutOfBoundsException(
					new StringBuffer().append(index).append(" >= ")
							.append(this.size).toString());
		}
		this.items[index] = item;
	}

	/**
	 * Matching is by itemId. When the list shrinks, the cursor is pulled back inside it; e.g. size
	 * 3 with cursor 2, removing the last entry leaves cursor 1.
	 */
	public final void remove(ItemInfo item) {
		if (item == null) {
			return;
		}
		for (int i = 0; i < this.size; i++) {
			if (this.items[i].itemId == item.itemId) {
				this.removeAt(i);
				if (this.cursor >= this.size && this.cursor > 0) {
					--this.cursor;
					if (this.cursor < this.scrollOffset) {
						--this.scrollOffset;
					}
				}
				return;
			}
		}
	}

	public final int indexOfId(int itemId) {
		for (int i = 0; i < this.size; i++) {
			if (this.items[i].itemId == itemId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Removes one unit: a count above 1 is lowered; otherwise later entries shift left and the
	 * freed last slot is nulled.
	 */
	private void removeAt(int index) {
		if (this.items[index] != null && this.items[index].count > 1) {
			this.items[index].count--;
			return;
		}
		int remaining = this.size - 1 - index;
		System.arraycopy(this.items, index + 1, this.items, index,
				remaining);
		this.items[--this.size] = null;
	}

	public final boolean isEmpty() {
		if (this.size == 0) {
			return true;
		}
		return false;
	}

	public final ItemInfo findById(int itemId) {
		for (int i = 0; i < this.size; i++) {
			if (itemId == this.items[i].itemId) {
				return this.items[i];
			}
		}
		return null;
	}

	public final ObjectList filterByGroup(int group) {
		ObjectList result = new ObjectList();
		for (int i = 0; i < this.size; i++) {
			if (group == this.items[i].type) {
				result.add(this.items[i]);
			}
		}
		return result;
	}

	public final ObjectList filterByGroups(int group1,
			int group2) {
		ObjectList result = new ObjectList();
		for (int i = 0; i < this.size; i++) {
			if (group1 == this.items[i].type
					|| group2 == this.items[i].type) {
				result.add(this.items[i]);
			}
		}
		return result;
	}

	public final ObjectList filterEquipment() {
		ObjectList result = new ObjectList();
		for (int i = 0; i < this.size; i++) {
			if (this.items[i].isEquipment()) {
				result.add(this.items[i]);
			}
		}
		return result;
	}

	/**
	 * There is no check, so an empty list returns null or throws, depending on capacity.
	 */
	public final ItemInfo current() {
		return this.items[this.cursor];
	}

	public final void clear() {
		for (int i = 0; i < this.size; i++) {
			this.items[i] = null;
		}
		this.size = 0;
		this.cursor = 0;
		this.scrollOffset = 0;
	}

	public final void setCursorWindow(int position, int visibleCount,
			int itemHeight) {
		this.setCursorIndex(position);
		this.visibleCount = visibleCount;
	}

	/**
	 * The cursor becomes the top row of the window.
	 */
	public final void setCursorIndex(int index) {
		this.cursor = index;
		this.scrollOffset = index;
	}

	/**
	 * Key 4 moves up and key 8 moves down; either press returns true even when the cursor is
	 * already at an end. Example: visibleCount 5, scrollOffset 0, cursor 4 moving to 5 raises
	 * scrollOffset to 1.
	 */
	public final boolean handleNavigation() {
		if (KeyInput.isKeyPressed(4)) {
			if (this.cursor > 0) {
				--this.cursor;
				if (this.cursor < this.scrollOffset) {
					--this.scrollOffset;
				}
			}
			return true;
		}
		if (KeyInput.isKeyPressed(8)) {
			if (this.cursor < this.size - 1) {
				++this.cursor;
				if (this.cursor > this.scrollOffset + this.visibleCount
						- 1) {
					++this.scrollOffset;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Capacity doubles, or grows to the required size if that is larger; e.g. 10 becomes 20 when
	 * 11 are needed.
	 */
	private void ensureCapacity(int requiredSize) {
		int currentCapacity = this.items.length;
		if (requiredSize > currentCapacity) {
			ItemInfo[] oldArray = this.items;
			int newCapacity;
			if ((newCapacity = currentCapacity * 2) < requiredSize) {
				newCapacity = requiredSize;
			}
			this.items = new ItemInfo[newCapacity];
			System.arraycopy(oldArray, 0, this.items, 0, this.size);
		}
	}
}
