/*
 * Stat record for one entry of ItemTable.magics. The index constructor and copy each make a
 * field-by-field copy, so a copy can be upgraded without touching its template. upgrade raises the
 * grade and scales four stats, and getGradeValue returns the value for the current grade. draw
 * shows the kind's icon cell from a sheet of 39 by 29 cells.
 */
package unnamed;

public final class UnitData {
	public int typeId = -1;
	public String name = "";
	public String description = "";
	public byte kind;
	public short requiredLevel;
	public short singleEffectAnim;
	public short singleEffectState;
	public short healPercent;
	public short mpCost;
	public short speed;
	public short luck;
	public short effectAnim;
	public short effectState;
	public short effectCount;
	public short mpGain;
	public short element;
	public short grade = 1;
	public short baseValue;
	public short gradeValue1;
	public short gradeValue2;
	public short gradeValue3;

	public UnitData() {
	}

	public UnitData(int index) {
		UnitData source = ItemTable.magics[index];
		this.typeId = source.typeId;
		this.name = source.name;
		this.description = source.description;
		this.kind = source.kind;
		this.requiredLevel = source.requiredLevel;
		this.singleEffectAnim = source.singleEffectAnim;
		this.singleEffectState = source.singleEffectState;
		this.healPercent = source.healPercent;
		this.mpCost = source.mpCost;
		this.speed = source.speed;
		this.luck = source.luck;
		this.effectAnim = source.effectAnim;
		this.effectState = source.effectState;
		this.effectCount = source.effectCount;
		this.mpGain = source.mpGain;
		this.element = source.element;
		this.grade = source.grade;
		this.baseValue = source.baseValue;
		this.gradeValue1 = source.gradeValue1;
		this.gradeValue2 = source.gradeValue2;
		this.gradeValue3 = source.gradeValue3;
	}

	/**
	 * Grades 1 to 3 select their own value; grade 4, the highest upgrade reaches, and any other
	 * value fall back to baseValue.
	 */
	public final int getGradeValue() {
		switch (this.grade) {
			case 1 : {
				return this.gradeValue1;
			}
			case 2 : {
				return this.gradeValue2;
			}
			case 3 : {
				return this.gradeValue3;
			}
			default : {
				return this.baseValue;
			}
		}
	}

	/**
	 * Grades stop at 4. mpCost, speed and luck rise by 40% and healPercent by 50%, with integer
	 * truncation: mpCost 10 becomes 14, then 19, then 26, while a stat of 2 never grows.
	 */
	public final boolean upgrade() {
		if (this.grade < 4) {
			++this.grade;
			this.mpCost = (short) (this.mpCost + this.mpCost * 4 / 10);
			this.healPercent = (short) (this.healPercent + this.healPercent * 5 / 10);
			this.speed = (short) (this.speed + this.speed * 4 / 10);
			this.luck = (short) (this.luck + this.luck * 4 / 10);
			return true;
		}
		return false;
	}

	public final UnitData copy() {
		UnitData copy;
		(copy = new UnitData()).typeId = this.typeId;
		copy.name = this.name;
		copy.description = this.description;
		copy.kind = this.kind;
		copy.requiredLevel = this.requiredLevel;
		copy.singleEffectAnim = this.singleEffectAnim;
		copy.singleEffectState = this.singleEffectState;
		copy.healPercent = this.healPercent;
		copy.mpCost = this.mpCost;
		copy.speed = this.speed;
		copy.luck = this.luck;
		copy.effectAnim = this.effectAnim;
		copy.effectState = this.effectState;
		copy.effectCount = this.effectCount;
		copy.mpGain = this.mpGain;
		copy.element = this.element;
		copy.grade = this.grade;
		copy.baseValue = this.baseValue;
		copy.gradeValue1 = this.gradeValue1;
		copy.gradeValue2 = this.gradeValue2;
		copy.gradeValue3 = this.gradeValue3;
		return copy;
	}

	/**
	 * kind is the cell index in sheet image 37, drawn untransformed at anchor 0.
	 */
	public final void draw(ImageRenderer renderer, int x, int y) {
		renderer.drawRegionAt(this.kind,
				ItemTable.getImage(37), x, y, 0, 0, 39, 29);
	}
}
