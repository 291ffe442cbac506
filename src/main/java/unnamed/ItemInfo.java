/*
 * Mutable record of one item's text, stats and sprite, filled either with defaults or by copying
 * each field of a template from ItemTable.itemTemplates. copy duplicates all fields into a new
 * instance, sharing String references, isEquipment classifies by type, and draw chooses a sprite
 * sheet from ItemTable.getImage by type and draws spriteIndex from it through an ImageRenderer.
 */
package unnamed;

public final class ItemInfo
{
    public String name;
    public String description;
    public short itemId;
    public short spriteIndex;
    /**
     * Type codes drive isEquipment and draw: 0 and 6 count as non-equipment, 0 to 5 pick images 19
     * to 24, and 6 also picks 24.
     */
    public short type;
    public short attackPower;
    public short buyPrice;
    public short constitutionBonus;
    public short spiritBonus;
    public short criticalBonus;
    public short powerBonus;
    public short defenseBonus;
    public short itemLevel;
    public short count;
    public short hpRestore;
    public short mpRestore;
    public short value;
    public short rarity;
    public short slot;
    public short levelBonus;
    public short quality;
    public short upgradeId;
    public boolean equipped;

    /**
     * An empty item has itemId and type -1 and count 1; with type -1, isEquipment returns true and
     * draw draws nothing.
     */
    public ItemInfo()
    {
        name = "";
        description = "";
        upgradeId = -1;
        count = 1;
        itemId = -1;
        type = -1;
    }

    /**
     * Each field ends up taken from the template at itemIndex, sharing its name and description
     * strings; an index outside the array throws ArrayIndexOutOfBoundsException.
     */
    public ItemInfo(int itemIndex)
    {
        name = "";
        description = "";
        upgradeId = -1;
        count = 1;
        ItemInfo template = ItemTable.itemTemplates[itemIndex];
        name = template.name;
        description = template.description;
        itemId = template.itemId;
        spriteIndex = template.spriteIndex;
        type = template.type;
        attackPower = template.attackPower;
        buyPrice = template.buyPrice;
        constitutionBonus = template.constitutionBonus;
        spiritBonus = template.spiritBonus;
        criticalBonus = template.criticalBonus;
        powerBonus = template.powerBonus;
        defenseBonus = template.defenseBonus;
        itemLevel = template.itemLevel;
        hpRestore = template.hpRestore;
        mpRestore = template.mpRestore;
        count = template.count;
        value = template.value;
        rarity = template.rarity;
        slot = template.slot;
        levelBonus = template.levelBonus;
        quality = template.quality;
        upgradeId = template.upgradeId;
        equipped = template.equipped;
    }

    /**
     * Primitives are copied by value, so changing the copy's count or equipped leaves this
     * instance alone, while name and description refer to the same strings.
     */
    public final ItemInfo copy()
    {
        ItemInfo item = new ItemInfo();
        item.name = name;
        item.description = description;
        item.itemId = itemId;
        item.spriteIndex = spriteIndex;
        item.type = type;
        item.attackPower = attackPower;
        item.buyPrice = buyPrice;
        item.constitutionBonus = constitutionBonus;
        item.spiritBonus = spiritBonus;
        item.criticalBonus = criticalBonus;
        item.powerBonus = powerBonus;
        item.defenseBonus = defenseBonus;
        item.itemLevel = itemLevel;
        item.hpRestore = hpRestore;
        item.mpRestore = mpRestore;
        item.count = count;
        item.value = value;
        item.rarity = rarity;
        item.slot = slot;
        item.levelBonus = levelBonus;
        item.quality = quality;
        item.upgradeId = upgradeId;
        item.equipped = equipped;
        return item;
    }

    public final String toString()
    {
        // itemId 5, name "Sword", type 1, count 1 and upgradeId -1 give "5  Sword type 1 count 1
        // upgradeID -1".
        return String.valueOf(itemId) + "  " + name + " type " + type + " count " + count + " upgradeID " + upgradeId;
    }

    public final boolean isEquipment()
    {
        if(type != 0 && type != 6)
            return true;
        else
            return false;
    }

    public final void draw(ImageRenderer renderer, int x, int y, int width)
    {
        // Height is fixed at 29 with transform and anchor 0, only width comes from the caller, and
        // a type outside 0 to 6 draws nothing.
        if(type == 0)
            renderer.drawRegionAt(spriteIndex, ItemTable.getImage(19), x, y, 0, 0, width, 29);
        else
            if(type == 1)
                renderer.drawRegionAt(spriteIndex, ItemTable.getImage(20), x, y, 0, 0, width, 29);
            else
                if(type == 2)
                    renderer.drawRegionAt(spriteIndex, ItemTable.getImage(21), x, y, 0, 0, width, 29);
                else
                    if(type == 3)
                        renderer.drawRegionAt(spriteIndex, ItemTable.getImage(22), x, y, 0, 0, width, 29);
                    else
                        if(type == 4)
                            renderer.drawRegionAt(spriteIndex, ItemTable.getImage(23), x, y, 0, 0, width, 29);
                        else
                            if(type == 5)
                                renderer.drawRegionAt(spriteIndex, ItemTable.getImage(24), x, y, 0, 0, width, 29);
                            else
                                if(type == 6)
                                    renderer.drawRegionAt(spriteIndex, ItemTable.getImage(24), x, y, 0, 0, width, 29);
    }
}
