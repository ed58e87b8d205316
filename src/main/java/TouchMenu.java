// Taps on the info screen (mode 12): a tap leads back to the menu it was opened from.
public final class TouchMenu
{
    public static final void onPointer(int x, int y)
    {
        // The tap's position is ignored; any tap opens menu 1.
        Menu.show(1);
    }
}
