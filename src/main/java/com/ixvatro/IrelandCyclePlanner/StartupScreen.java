/*
 * Installs the Ireland app configuration, then sets IrelandCyclePlannerActivity as the class the
 * startup screen launches.
 */
package com.ixvatro.IrelandCyclePlanner;

import com.ixvatro.common.util.AppConfig;

public class StartupScreen extends com.ixvatro.template.StartupScreen
{
	public StartupScreen()
	{
		AppConfig.init (new IrelandCyclePlannerConfig());

		setMainClass (IrelandCyclePlannerActivity.class);
	}
}
