import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Level 2 by keys: the barkeeper gives glasses on OK, the bar opens the mixing (mode 20); three pours,
// one taken back, another poured, served as a drink of the recipes, then back to play.
public class CocktailTest
{
    @Test
    public void mixTakeBackServeAndLeave() throws Exception
    {
        Host.start("m_02");
        Host.play();
        Host.key(Host.LEFT);
        Host.keys(Host.UP, 2);
        Host.key(Host.LEFT);
        Host.key(Host.FIRE);
        // OK, on the right of Back
        Host.key(Host.RIGHT);
        Host.key(Host.FIRE);
        Host.closeMessages();
        // Inventory slot 21 counts the glasses.
        assertEquals("the glasses", 3, Level.inventory[21]);
        Host.keys(Host.RIGHT, 2);
        Host.keys(Host.UP, 2);
        Host.key(Host.FIRE);
        assertEquals("the bar", 20, GameCanvas.gameMode);
        // Each FIRE pours one red, and screenState[0] counts the pours.
        Host.keys(Host.FIRE, 3);
        assertEquals("three reds poured", 3, GameCanvas.screenState[0]);
        Host.key(Host.SOFT_LEFT);
        assertEquals("one taken back", 1, GameCanvas.screenState[6]);
        Host.key(Host.FIRE);
        Host.key(Host.FIRE);
        // Recipe slots start at inventory index 5, so index 5 + 3 is the fourth recipe; serving
        // uses up one glass.
        assertEquals("red, red, green: the fourth recipe", 1, Level.inventory[5 + 3]);
        assertEquals(2, Level.inventory[21]);
        assertEquals(1, World.ingredientCounts[1]);
        assertEquals(2, World.ingredientCounts[2]);
        Host.key(Host.FIRE);
        Host.key(Host.SOFT_LEFT);
        assertEquals("back in play", 3, GameCanvas.gameMode);
        // Key '7' drinks the served recipe, emptying its slot and raising stat 15.
        Host.key('7');
        assertEquals("drunk", 0, Level.inventory[5 + 3]);
        assertTrue("the world sways", Level.hero.stats.v[15] > 0);
    }
}
