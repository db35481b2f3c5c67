package ir.sybevio;

import android.content.Context;
import android.content.Intent;

/**
 * This class only contains a static method that starts the update check service.
 */

public class Initialize
{

	public static void initialize(Context context)
	{
		// Each call sends another start request to ServiceCheckUpdate.
		final Intent intent = new Intent(context, ServiceCheckUpdate.class);
		context.startService(intent);
	}

}
