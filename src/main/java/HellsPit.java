import com.bsg.hp.nokiacolourbuffer.HellsPitCanvas;
import com.bsg.nokiacolor.BSMenu;

public class HellsPit extends BSMenu
{
	public HellsPit()
	{
		super(new HellsPitCanvas(), true,true,new int[]{0,0});
		// Any exception in this block is ignored and leaves every command in place.
		try
		{
			// Drop commands 5 and 6 from the menus when the "Vibrate" app property is "Off"
			if(getAppProperty("Vibrate").equals("Off"))
			{
				removeMainMenuCommand(commands[5]);
				removeMainMenuCommand(commands[6]);
				
				// In-game entries are removed by label, matching the main menu removals.
				removeInGameString(commands[5].getLabel());
				removeInGameString(commands[6].getLabel());
			}
		}
		catch(Exception e){}
	}
}
