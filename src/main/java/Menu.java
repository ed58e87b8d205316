// Return to the menu screen from the screens a menu opened (credits, help, the info screen).
public final class Menu
{
    // Shows screen `screen` (the menu screen is 1) with the menu that was open, as it was.
    public static final void show(int screen)
    {
        // The screen number is passed on unchanged; it is not range-checked here.
        Dialog.reopen(screen);
    }
}
