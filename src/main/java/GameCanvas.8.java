import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Static state is shared by all screens: menuState is reused with a different meaning in each mode
 * (cocktail mixing, scrolling, the minigame timer and the stage-transition animation).
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static int frameMode = 1;
	public static boolean dragging = false;
	private static int scrollPos;
	private static int scrollMax;
	private static int[] auxRect = new int[4];
	public static Image logoImage;
	public static Image backgroundImage;
	public static Image frameImage;
	private static Image panelImage = null;
	private static Image hudOverlay = null;
	private static Image coinStackImage = null;
	private static Image progressBarImage = null;
	private static Image sparkleImage = null;
	private static Image sceneImage = null;

	public static int centerX, centerY;
	public static int focusZ;
	public static int winDirX, winDirY;
	public static int middleX, middleY;
	public static int runItemX;
	public static int currentStage;
	public static int previousStage;
	public static Layout dialogLayout;
	public static int[] menuState = new int[9];
	public static final int[] bounds = new int[4];
	public static final int[] sliderBounds = new int[4];
	public static boolean moveCompleted;
	private static boolean showingResult;
	private static boolean bonusAppear;

	public static int digit = 0;
	private static Bitmap hintText = null;
	private static Bitmap statusText = null;
	public static byte[] cocktailRecipes = null;
	public static short[] cocktailTextIds = null;
	public static int sliderPower;
	public static int sliderDirection;
	public static boolean moveStarted = false;
	public static int curSlide = 0;
	private static Image coinList = null;
	private static Image coinList2 = null;

	public static int lastScore = 0;
	public static int pendingScore = 0;
	public static int selectedCell = 0;
	public static int highScoreRank = -1;
	private static int horizontalMarker = 0;
	private static int verticalMarker = 0;
	public static boolean isNewHighScore = false;

	private static final int cellValues[] = {
		5, 20, 20, 20, 5,
		5, 20, 30, 20, 5,
		5, 20, 20, 20, 5,
		5, 5, 5, 5, 5
	};
	public static short highScores[] = {290, 250, 200, 150, 145};
	public static char highScoreNames[] = {
		'A', 'B', 'C', 'D', 'E',
		'F', 'G', 'H', 'I', 'J',
		'K', 'L', 'M', 'N', 'O'
	};
	public static final int cellColors[] = {
		-13421773, -13421773, -13421773, -13421773,
		-13421773, -13421773, -2775808, -2775808,
		-2775808, -13421773, -13421773, -2775808,
		-2818048, -2775808, -13421773, -13421773,
		-2775808, -2775808, -2775808, -13421773};

	private static final int coinStackLayout[];
	private static final int progressOffsets[];
	private static final int panelLayout[];
	
	private static void processKey(int i)
	{
		if(showingResult)
		{
			if(i == 6)
			{
				bonusAppear = true;
				setSelectionBoth((short)5, (short)76, (short)5, (short)156);
			}
			return;
		}
		if(i == 5 || i == 15)
		{
			if(menuState[0] == 0)
			{
				World.closeMenu(digit);
				setScreen(3);
			} else
			{
				popColor();
				if(menuState[4] == 3)
					moveSelection(1);
			}
		} else
		if(i == 6)
		{
			if(menuState[0] < 3)
			{
				if(menuState[4] != 3 && Level.inventory[21] != 0)
				{
					int j = 0;
					switch(menuState[4])
					{
					case 0:
						j = 0xffcc0000;
						break;

					case 1:
						j = 0xff00cc00;
						break;

					case 2:
						j = 0xff0000cc;
						break;
					}
					pushColor(j);
				} else
				{
					World.closeMenu(digit);
					setScreen(3);
				}
			} else
			{
				submitCocktail();
				clearSelection();
			}
		} else
		if(i == 7)
			Dialog.show(46);
		else
		if(i == 3)
			moveSelection(-1);
		else
		if(i == 4)
			moveSelection(1);
	}

	private static void moveSelection(int i)
	{
		int j = menuState[4];
		// Steps through the four slots modulo 4 (the & 3 wraps -1 to 3), skipping slot 3 and any
		// colour whose stock menuState[6 + j] is zero; it stops on returning to the start slot, so
		// the loop always ends.
		do
			j = j + i & 3;
		while(j != menuState[4] && (j == 3 || menuState[6 + j] == 0));
		// If the walk came back to a colour slot that is out of stock, selection falls to slot 3
		// instead of staying on an empty colour.
		if(j != 3 && menuState[6 + j] == 0)
			j = 3;
		menuState[4] = j;
	}

	private static void pushColor(int i)
	{
		// At most three colours can be picked; menuState[0] is the fill count and menuState[1..3]
		// hold the chosen colours.
		if(menuState[0] + 1 > 3)
			return;
		// Takes one unit from the selected colour's stock before recording it; an emptied colour
		// moves the cursor on to the next one that is still available.
		if(--menuState[6 + menuState[4]] == 0)
			moveSelection(1);
		menuState[0]++;
		menuState[menuState[0]] = i;
		updateCocktail();
	}

	private static void popColor()
	{
		if(menuState[0] - 1 < 0)
			return;
		// Gives the removed colour back to its stock slot (6 red, 7 green, 8 blue) and resets that
		// slot to the grey placeholder.
		switch(menuState[menuState[0]])
		{
		case 0xff0000cc:
			menuState[8]++;
			break;

		case 0xff00cc00:
			menuState[7]++;
			break;

		case 0xffcc0000:
			menuState[6]++;
			break;
		}
		menuState[menuState[0]] = 0xffb7b7b7;
		menuState[0]--;
		updateCocktail();
	}

	private static void updateCocktail()
	{
		if(menuState[0] != 3)
		{
			if(menuState[0] == 0)
				setSelectionA((short)5, (short)76);
			hintText.setLength(0);
			if(menuState[4] != 3 && Level.inventory[21] != 0)
			{
				Bitmap.appendText((short)1, (short)141, hintText);
				hintText.layout();
				statusText.setLength(0);
				Bitmap.appendText((short)1, (short)136, statusText);
				statusText.layout();
			} else
			{
				statusText.setLength(0);
				Bitmap.appendText((short)1, (short)137, statusText);
				statusText.layout();
			}
		} else
		{
			statusText.setLength(0);
			Bitmap.appendText((short)1, (short)135, statusText);
			statusText.layout();
			// Each chosen colour adds its weight to the recipe code
			int i = 0;
			for(int j = 0; j < 3; j++)
			{
				int colour = menuState[3 - j];
				switch(colour)
				{
				case 0xff0000cc:
					i++;
					break;

				case 0xff00cc00:
					i += 4;
					break;

				case 0xffcc0000:
					i += 16;
					break;
				}
			}

			for(int k = 0; k < cocktailRecipes.length; k++)
				if(i == cocktailRecipes[k])
				{
					// The recipe's name text is shown only once that cocktail has been made; the
					// match index is stored whatever the case.
					if((Level.discoveredCocktails & 1 << k) != 0)
					{
						hintText.setLength(0);
						Bitmap.appendText((short)2, cocktailTextIds[k], hintText);
						hintText.layout();
					}
					menuState[5] = k;
					statusText.setLength(0);
					Bitmap.appendText((short)1, (short)135, statusText);
					statusText.layout();
					return;
				}

			// A full three-colour mix is expected to match some recipe; if none does, the error is
			// reported and the selection hint is still updated below.
			App.reportError(new Exception("Cannot find a match for the cocktail."), 112);
		}
		if(menuState[0] != 0)
			setSelectionA((short)1, (short)140);
	}

	private static void submitCocktail()
	{
		showingResult = true;
		bonusAppear = false;
		if(Level.inventory[21] == 0)
		{
			statusText.setLength(0);
			Bitmap.appendText((short)1, (short)143, statusText);
			return;
		}
		statusText.setLength(0);
		// Cocktail items are numbered from 5, so the matched recipe index k maps to item 5 + k.
		Level2 level2 = Level2.lookup(6, 0, 5 + menuState[5]);
		Bitmap.clearArgs();
		Bitmap.addTextArg((short)2, level2.nameId);
		// Ingredients, the cocktail charge in inventory slot 21 and the discovery bit are spent
		// only after addItem succeeds; a failed add leaves the mix in place and shows a different
		// message.
		if(Level.addItem(0, 5 + menuState[5], 1))
		{
			for(int i = 0; i < 3; i++)
				switch(menuState[3 - i])
				{
				case 0xff0000cc:
					// Ingredient counters for this menu start at digit + 1: red at +1, green at +2
					// and blue at +3.
					World.ingredientCounts[digit + 3]--;
					break;

				case 0xff00cc00:
					World.ingredientCounts[digit + 2]--;
					break;

				case 0xffcc0000:
					World.ingredientCounts[digit + 1]--;
					break;
				}

			Level.discoveredCocktails |= 1 << menuState[5];
			Level.inventory[21]--;
			menuState[0] = 0;
			menuState[1] = menuState[2] = menuState[3] = 0xffb7b7b7;
			Bitmap.appendText((short)1, (short)144, statusText);
		} else
		{
			Bitmap.appendText((short)1, (short)85, statusText);
		}
		statusText.layout();
	}
	
	public static final void drawRequirement(int i, Bitmap bitmap)
	{
		// Decodes the weights used in updateCocktail: the red count is in bits 4-5, green in bits
		// 2-3 and blue in bits 0-1, and each unit appends one glyph.
		byte recipe = cocktailRecipes[i];
		int k = 4;
		for(int l = 0; l < 3; l++)
		{
			for(int i1 = (recipe & 3 << k) >> k; i1 > 0; i1--)
				if(k == 4)
					bitmap.append('\274');
				else
				if(k == 2)
					bitmap.append('\276');
				else
					bitmap.append('\275');

			k -= 2;
		}

	}

	public static final void handleNavigation(int i, int j)
	{
		if(j == 4 || j == 3)
		{
			if(menuState[0] != 2)
				menuState[0] ^= 1;
		} else
		if(j == 1)
		{
			// The third option can be chosen only when the list is not already on its last page.
			if(menuState[0] != 2 && scrollPos < scrollMax - 1)
				menuState[0] = 2;
		} else
		if(j == 2)
		{
			if(menuState[0] == 2)
				menuState[0] = 1;
		} else
		if(j == 6)
			switch(menuState[0])
			{
			case 1:
				scrollBy(1);
				break;

			case 0:
				scrollBy(-1);
				break;

			case 2:
				scrollPos = scrollMax;
				break;
			}
		else
		if(j == 7)
		{
			scrollBy(1);
			menuState[0] = 1;
		} else
		if(j == 15 || j == 5)
		{
			scrollBy(-1);
			menuState[0] = 0;
		}
	}

	private static final void paintSliders(Painter painter)
	{
		if(curSlide == 0)
			return;
		int i = centerX - 63;
		int j = sliderBounds[1] + sliderBounds[3] - (coinList.getHeight() + 1);
		int k = sliderBounds[0] + 1;
		int l = centerY - 52;
		painter.drawRegion(coinList, 0, 0, 126, 13, i, j, 0, 0);
		painter.drawRegion(coinList2, 0, 0, 13, 105, k, l, 0, 0);
		int i1 = App.currentTime() - menuState[0];
		if(curSlide == 1)
		{
			i += 12;
			// Gives a 2000 ms cycle scaled to 0..511. The first half sweeps the marker right and
			// the second half sweeps it back; for example, 500 ms gives (500 << 16) / 256000 =
			// 128.
			int j1 = ((i1 % 2000 << 16) / 256000);
			int k1;
			// On the way back the direction bands are reversed, so the same screen position always
			// gives the same direction value.
			if(j1 >= 256)
			{
				j1 -= 256;
				k1 = i + 102 - ((j1 * 102) >> 8);
				if(j1 <= 85)
					sliderDirection = 1;
				else
				if(j1 <= 170)
					sliderDirection = 0;
				else
					sliderDirection = -1;
			} else
			{
				k1 = i + ((j1 * 102) >> 8);
				if(j1 <= 85)
					sliderDirection = -1;
				else
				if(j1 <= 170)
					sliderDirection = 0;
				else
					sliderDirection = 1;
			}
			painter.drawRegion(coinList, 126, 0, 4, 13, k1, j, 0, 0);
			horizontalMarker = k1;
		} else
		if(curSlide == 2)
		{
			l += 12;
			// Gives a 1600 ms cycle scaled to 0..511, split into four power bands (2..5) per half.
			// Power is highest at the top of the track and falls toward the bottom.
			int l1 = ((i1 % 1600 << 16) / 204800);
			int i2;
			if(l1 >= 256)
			{
				l1 -= 256;
				i2 = l + 84 - ((l1 * 84) >> 8);
				if(l1 <= 64)
					sliderPower = 2;
				else
				if(l1 <= 128)
					sliderPower = 3;
				else
				if(l1 <= 192)
					sliderPower = 4;
				else
					sliderPower = 5;
			} else
			{
				i2 = l + ((l1 * 84) >> 8);
				if(l1 <= 64)
					sliderPower = 5;
				else
				if(l1 <= 128)
					sliderPower = 4;
				else
				if(l1 <= 192)
					sliderPower = 3;
				else
					sliderPower = 2;
			}
			painter.drawRegion(coinList2, 0, 105, 13, 4, k, i2, 0, 0);
			verticalMarker = i2;
			// In stage 2 the horizontal marker stays fixed where stage 1 left it.
			painter.drawRegion(coinList, 126, 0, 4, 13, horizontalMarker, j, 0, 0);
		} else
		if(curSlide == 3)
		{
			painter.drawRegion(coinList2, 0, 105, 13, 4, k, verticalMarker, 0, 0);
			painter.drawRegion(coinList, 126, 0, 4, 13, horizontalMarker, j, 0, 0);
		}
	}

	public static final void animateMove(boolean newHighScore)
	{
		moveStarted = true;
		pendingScore = 0;
		curSlide = 0;
		Level.setMode(3);
		isNewHighScore = newHighScore;
	}

	public static final void consumeInput()
	{
		if(!moveStarted)
			return;
		lastScore = pendingScore;
		pendingScore = 0;
		highScoreRank = -1;
		menuState[1] = 0;
		menuState[2] = -1;
		for(int i = 0; i < 5; i++)
		{
			// Finds the first entry the new score equals or beats; equal scores go in above the
			// older entry. If no entry qualifies, the rank stays -1 and the table is unchanged.
			if(highScores[i] > lastScore)
				continue;
			highScoreRank = i;
			break;
		}

		if(highScoreRank != -1)
		{
			// Moves the lower entries and their three-letter names down by one, dropping the last
			// entry, before the new score is written in.
			for(int j = 4; j > highScoreRank; j--)
			{
				highScores[j] = highScores[j - 1];
				highScoreNames[j * 3] = highScoreNames[(j - 1) * 3];
				highScoreNames[j * 3 + 1] = highScoreNames[(j - 1) * 3 + 1];
				highScoreNames[j * 3 + 2] = highScoreNames[(j - 1) * 3 + 2];
			}

			// Scores are stored as shorts, so a score above 32767 wraps.
			highScores[highScoreRank] = (short)lastScore;
			highScoreNames[highScoreRank * 3] = 'A';
			highScoreNames[highScoreRank * 3 + 1] = 'A';
			highScoreNames[highScoreRank * 3 + 2] = 'A';
		}
		MessageBox.show((short)1, (short)170, 2);
		// Here menuState[0] holds a future tick, which acts as a 2000 ms delay.
		menuState[0] = App.tick + 2000;
		curSlide = 0;
	}

	public static final void endMinigame()
	{
		if(!moveStarted)
			return;
		App.beginUnloading();
		coinList = null;
		coinList2 = null;
		App.endUnloading();
		curSlide = 0;
		moveStarted = false;
	}

	public static final int lookupCellValue(int i, int j)
	{
		// Both indices are clamped at zero before the lookup
		i--;
		// i & ~(i >> 31) is max(i, 0) without a branch: the sign mask is all ones only for
		// negative values. The upper end is not clamped, so the index must stay below 20.
		int k = i & ~(i >> 31);
		j -= 18;
		return cellValues[k + (j & ~(j >> 31)) * 5];
	}

	private static final void paintGrid(Painter painter)
	{
		int i = centerX - 50;
		int j = centerY - 40;
		Bitmap bitmap;
		(bitmap = Bitmap.scoreBuffer()).setLength(0);
		Bitmap.clearArgs();
		Bitmap.addNumberArg(lastScore);
		Bitmap.appendText((short)1, (short)155, bitmap);
		painter.drawOutlinedText(bitmap, centerX, j - 18, 2, 0xff000000, 0xffffffff);
		int k1 = i;
		int l1 = j;
		int j2 = 0;
		int k2 = 0;
		for(int l2 = 0; l2 < 4; l2++)
		{
			int l = 0;
			while(l < 5) 
			{
				int i1 = l2 * 5 + l;
				int colour = cellColors[i1];
				// The selected cell blinks; tick bit 0x100 switches it on and off.
				if(i1 == selectedCell && (App.tick & 0x100) != 0)
					colour = 0xff176300;
				painter.fillRect(k1, l1, 20, 20, colour);
				painter.drawRect(k1, l1, 20, 20, 0xffffffff);
				bitmap.setLength(0);
				// Values are drawn in reverse order (cell 0 shows cellValues[19]), while
				// cellColors is indexed directly.
				bitmap.appendNumber(cellValues[20 - i1 - 1]);
				painter.drawText(bitmap, (k1 + 10) - 1, (l1 + 10) + 1, 3);
				l++;
				k1 += 20;
			}
			k1 = i;
			l1 += 20;
		}
		if((App.tick & 0x100) != 0)
			painter.drawRect(i + (selectedCell % 5) * 20, j + (selectedCell / 5) * 20, 20, 20, 0xff000000);
		bitmap.setLength(0);
		Bitmap.clearArgs();
		Bitmap.addNumberArg(World.counters[13] + 1);
		Bitmap.appendText((short)1, (short)156, bitmap);
		painter.drawOutlinedText(bitmap, centerX, j + 80 + 7, 2, 0xff000000, 0xffffffff);
		bitmap.release();
	}

	private static final void paintPanel2(Painter painter)
	{
		// The vertical position is computed from bounds but never used for the clipped content
		// below, which is placed at k1/l2.
		int i = (bounds[3] - sceneImage.getHeight()) >> 1;
		painter.drawImage(sceneImage, centerX, i, 17);
		boolean flag = false;
		int l = sceneImage.getWidth() / 2;
		int l1 = sceneImage.getHeight() / 2;
		int k1 = Math.max(0, bounds[2] / 2 - l);
		int l2 = Math.max(0, bounds[3] / 2 - l1);
		// When the scene does not fill the screen, the four margins around the centred scene are
		// tiled and framed; drawing is then clipped to the scene.
		if(sceneImage.getWidth() + 2 < bounds[2] || sceneImage.getHeight() + 2 < bounds[3])
		{
			painter.tileImage(backgroundImage, 0, 0, bounds[2], l2);
			painter.tileImage(backgroundImage, 0, l2, k1, bounds[3] - l2);
			painter.tileImage(backgroundImage, k1, l2 + l1 * 2, l * 2, l2);
			painter.tileImage(backgroundImage, k1 + l * 2, l2, k1, bounds[3] - l2);
			painter.drawRect(k1 - 1, l2 - 1, l * 2 + 1, l1 * 2 + 1, 0xff000000);
			flag = true;
		}
		Bitmap bitmap;
		(bitmap = Bitmap.titleBuffer()).setLength(0);
		Bitmap.appendText((short)5, World.stageNameIds[currentStage - 1], bitmap);
		bitmap.layout();
		painter.drawText(bitmap, centerX, 5, 17);
		if(menuState[4] == 1)
		{
			bitmap.setLength(0);
			Bitmap.appendText((short)1, (short)100, bitmap);
			painter.drawText(bitmap, centerX, bounds[3] - 24 - 5, 17);
		}
		if(flag)
			painter.setClip(k1, l2, sceneImage.getWidth(), sceneImage.getHeight());
		// The steps are chained: the bonus slots are drawn only after the coin-stack animation
		// finishes, and the progress bar only after that.
		if(paintCoinStack(painter, k1, l2) && paintBonusSlots(painter, k1, l2))
			paintProgressBar(painter, k1, l2);
		bitmap.release();
		moveCompleted = true;
	}

	private static final boolean paintCoinStack(Painter painter, int i, int j)
	{
		int k = 0;
		int l = 0;
		// A stack animation plays only for these four stage changes; k picks a four-int record (x,
		// y, transform, reveal direction) in coinStackLayout.
		if(previousStage >= 0 && previousStage <= 3 && currentStage == 4)
			k = 0;
		else
		if(previousStage >= 4 && previousStage <= 6 && currentStage == 3)
			k = 4;
		else
		if(previousStage >= 4 && previousStage <= 6 && currentStage == 7)
			k = 8;
		else
		if(previousStage > 6 && currentStage == 6)
			k = 12;
		else
			return true;
		// After 700 ms the reveal phase ends and the timer restarts for the next step.
		if((l = App.currentTime() - menuState[0]) > 700 && menuState[1] == 0)
		{
			menuState[1] = 1;
			menuState[0] = App.currentTime();
		}
		if(menuState[1] == 1 || menuState[4] == 1)
		{
			painter.drawRegion(coinStackImage, 0, 0, 46, 46, coinStackLayout[k + 0] + i, coinStackLayout[k + 1] + j, 0, coinStackLayout[k + 2]);
			return true;
		}
		// Gives reveal progress in 16.16 fixed point; for example, 350 ms gives 32768, which is
		// half of 46 px, or 23 px.
		int i1 = ((l << 16) / 700);
		int j1 = 0;
		int l1 = 0;
		int i2 = (i1 * 46) >> 16;
		int j2 = 46;
		int k2 = 0;
		int l2 = 0;
		if(coinStackLayout[k + 3] == 0)
		{
			j2 = i2;
			i2 = 46;
			k2 = 46 - j2;
		} else
		if(coinStackLayout[k + 3] == 1)
			k2 = 46 - i2;
		if(i2 > 0)
			painter.drawRegion(coinStackImage, 0, 0, i2, j2, coinStackLayout[k + 0] + k2 + i, coinStackLayout[k + 1] + l2 + j, 0, coinStackLayout[k + 2]);
		return false;
	}

	private static final boolean paintProgressBar(Painter painter, int i, int j)
	{
		int k = App.currentTime() - menuState[0];
		boolean l = true;
		int i1 = Math.max(1, Math.min(currentStage, 9));
		int j1 = Math.max(1, Math.min(previousStage, 9));
		int k1;
		// panelLayout has five ints per group of three stages: panel x, y and transform, then the
		// progress-bar base x and y.
		int j2 = (k1 = (i1 - 1) / 3) * 5;
		int l2 = (i1 - 1) % 3;
		int l3 = panelLayout[j2 + 3] + progressOffsets[(i1 - 1) * 2 + 0];
		int j4 = panelLayout[j2 + 4] + progressOffsets[(i1 - 1) * 2 + 1];
		// The bar jumps straight to its target when the transition is already done, more than 500
		// ms have passed, the stage is the first of a new group while moving forward, or the group
		// changed.
		if(menuState[4] == 1 || k > 500 || (l2 == 0 && previousStage < currentStage) || k1 != (j1 - 1) / 3)
		{
			menuState[4] = 1;
			if((k & 0x200) != 0)
				painter.drawImagePart(progressBarImage, 0, 0, 92, 19, l3 + i, j4 + j);
		} else
		{
			int k3 = ((k << 16) / 500);
			int i3 = panelLayout[j2 + 3] + progressOffsets[(j1 - 1) * 2 + 0];
			int k4 = panelLayout[j2 + 4] + progressOffsets[(j1 - 1) * 2 + 1];
			painter.drawImagePart(progressBarImage, 0, 0, 92, 19, i3 + ((k3 * (l3 - i3)) >> 16) + i, k4 + ((k3 * (j4 - k4)) >> 16) + j);
			l = false;
		}
		return l;
	}

	private static final boolean paintBonusSlots(Painter painter, int i, int j)
	{
		int k = App.currentTime() - menuState[0];
		boolean done = true;
		int j1 = 0;
		int k1 = 0;
		int j2 = Math.max(1, Math.min(currentStage, 9));
		int k2;
		// If the player stays within the same group of three stages, the panel is already in
		// place, so the slide-in is skipped.
		if((k2 = (j2 - 1) / 3) == (previousStage - 1) / 3 && j2 != 1)
		{
			menuState[2] = 1;
			menuState[3] = 1;
		} else
		switch(k2)
		{
		case 0:
			j1 = bounds[2] + i;
			k1 = (centerY + 30) + j;
			break;

		case 1:
			j1 = bounds[0] - 122 + i;
			k1 = (centerY - 20) + j;
			break;

		default:
			j1 = bounds[2] + i;
			k1 = (centerY - 40) + j;
			break;
		}
		int l = k2 * 5;
		if(k > 1200 && menuState[2] == 0)
		{
			menuState[2] = 1;
			menuState[0] = App.currentTime();
			k = 0;
		}
		if(menuState[2] != 1 && menuState[4] != 1)
		{
			int k3 = ((k << 16) / 1200);
			int j3 = ((j1 << 16) + k3 * ((panelLayout[l + 0] + i) - j1)) >> 16;
			int i4 = ((k1 << 16) + k3 * ((panelLayout[l + 1] + j) - k1)) >> 16;
			painter.drawRegion(panelImage, 0, 0, 122, 122, j3, i4, 0, panelLayout[l + 2]);
			done = false;
		} else
		{
			painter.drawRegion(panelImage, 0, 0, 122, 122, panelLayout[l + 0] + i, panelLayout[l + 1] + j, 0, panelLayout[l + 2]);
			painter.drawRegion(hudOverlay, 0, 0, hudOverlay.getWidth(), hudOverlay.getHeight(), panelLayout[l + 3] + i, panelLayout[l + 4] + j, 0, 0);
			if(k > 300 && menuState[3] == 0)
			{
				menuState[3] = 1;
				// OR-ing in 0x200 shifts the timer's phase so the blink test (k & 0x200) in
				// paintProgressBar starts out predictably.
				menuState[0] = App.currentTime() | 0x200;
			}
			if(menuState[4] == 0 && menuState[3] == 0)
			{
				int l1 = k / 100;
				done = false;
				painter.drawRegion(sparkleImage, 64 * (l1 & 3), 0, 64, 64, panelLayout[l + 3] + i, panelLayout[l + 4] + j, 0, 0);
			}
		}
		return done;
	}

	private static final void loadImages()
	{
		int i = Math.max(1, Math.min(currentStage, 9));
		int j = (i - 1) / 3;
		App.beginLoading();
		coinStackImage = App.loadImage(0);
		sparkleImage = App.loadImage(5);
		progressBarImage = App.loadImage(7);
		panelImage = App.loadImage(19);
		hudOverlay = App.loadImage(33 + j);
		sceneImage = App.loadImage(36);
		App.endLoading();
		// This starts the transition timer that all the paint steps measure against.
		menuState[0] = App.currentTime();
	}

	private static final void releaseImages()
	{
		App.beginUnloading();
		coinStackImage = null;
		sparkleImage = null;
		progressBarImage = null;
		panelImage = null;
		hudOverlay = null;
		sceneImage = null;
		App.endUnloading();
	}

	public final void hideNotify()
	{
	}

	public final void showNotify()
	{
		// Exceptions from resuming are swallowed so that the sound update still runs.
		try
		{
			App.instance.startApp();
			SoundManager.resume();
		}
		catch(Exception e)
		{
		}
		SoundManager.update();
	}
}
