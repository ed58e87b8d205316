// One entity or item definition. table[type id] holds the entity types of the level files
// (map-format.txt); rows 100 and up are items, found by lookup(kind, subKind, variant).
public final class Level2
{
    /**
     * Type ids and item rows must stay below 128.
     */
    public static final Level2[] table = new Level2[128];

    public byte kind;
    public byte subKind;
    public int id;
    // the name's id in text group 2, shown on the HUD as 0x800 | hudNameId
    public int hudNameId;
    public int flags;
    public int variant;
    public short nameId;
    public short infoId;
    public int hp;
    public int attack;

    static
    {
        // type, kind, subKind, id, variant, name, info, hit points, attack
        def(1, 1, 0, 1, 0, 1, 0, 100, 6);       // the player
        def(2, 14, 0, 203, 0, 2, 0, 0, 0);      // exit
        def(3, 5, 0, 3, 0, 3, 0, 0, 0);         // door
        def(10, 10, 0, 10, 0, 4, 14, 0, 0);     // potion lying about
        def(11, 10, 0, 11, 1, 5, 15, 0, 0);     // key lying about
        def(20, 2, 0, 20, 0, 6, 0, 20, 4);      // enemy
        def(21, 2, 0, 21, 0, 7, 0, 30, 0);      // person to talk to
        def(30, 7, 0, 147, 0, 8, 0, 0, 0);      // lever
        def(40, 1, 0, 40, 0, 0, 0, 0, 0);       // objective mark
        def(41, 1, 0, 41, 0, 0, 0, 0, 0);       // trigger
        def(50, 10, 5, 205, 0, 9, 0, 0, 0);     // bar counter
        // items: potion, key, the ten cocktails, cocktail glasses
        def(100, 0, 0, 100, 0, 4, 14, 0, 0);
        def(101, 1, 0, 101, 1, 5, 15, 0, 0);
        for (int k = 0; k < 10; k++)
        {
            // Cocktail k has type and id 102 + k, inventory slot 5 + k and name 20 + k. For
            // example, k = 0 gives slot 5 and name 20.
            def(102 + k, 6, 0, 102 + k, 5 + k, 20 + k, 16, 0, 0);
        }
        // Variant 21 ties the glasses row to inventory slot 21.
        def(112, 2, 0, 112, 21, 10, 17, 0, 0);
        // Only the enemy row gets flags 0x800; every other row keeps 0.
        table[20].flags = 0x800;
    }

    private static void def(int type, int kind, int subKind, int id, int variant, int name, int info, int hp, int attack)
    {
        Level2 d = new Level2();
        d.kind = (byte) kind;
        d.subKind = (byte) subKind;
        d.id = id;
        d.variant = variant;
        d.hudNameId = name;
        d.nameId = (short) name;
        d.infoId = (short) info;
        d.hp = hp;
        d.attack = attack;
        table[type] = d;
    }

    public static final Level2 lookup(int kind, int subKind, int variant)
    {
        // The first row in table order wins, so map types come before item rows. Returns null when
        // nothing matches.
        for (int i = 0; i < table.length; i++)
        {
            Level2 d = table[i];
            if (d != null && d.kind == kind && d.subKind == subKind && d.variant == variant)
            {
                return d;
            }
        }
        return null;
    }

    // the item row for the given inventory slot
    public static final Level2 item(int slot)
    {
        // Only item rows are searched, so a map type sharing the variant, such as the key lying
        // about, is never returned.
        for (int i = 100; i < table.length; i++)
        {
            if (table[i] != null && table[i].variant == slot)
            {
                return table[i];
            }
        }
        return null;
    }
}
