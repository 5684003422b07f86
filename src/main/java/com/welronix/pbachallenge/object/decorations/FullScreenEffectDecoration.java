/*
 * Applies a shader as a full-screen effect by switching the scene's alley renderer view into
 * buffered mode with this program and config, and switching it back on unload. setActive compares
 * against the view's current state, so it changes the view only on a real transition. If those
 * changes alter needsUpdates, it calls setNeedsUpdates with the new value. The view is set only in
 * decorationLoaded, so isActive and setActive need that call first.
 */
package com.welronix.pbachallenge.object.decorations;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.pbachallenge.object.programconfig.ProgramConfig;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.ui.Object3D;
import com.welronix.ui.gl.Program;
import com.welronix.ui.view.BufferedView;

public class FullScreenEffectDecoration extends Object3D implements GameSceneDecoration
{
	private Program program;
	private ProgramConfig config;
	
	private BufferedView view;
	private AlleyView alley;
	
	public FullScreenEffectDecoration(Program program, ProgramConfig config)
	{
		this.program = program;
		this.config = config;
	}
	
	public FullScreenEffectDecoration(ShaderManager.ShaderProgramType program)
	{
		this.program = ShaderManager.getInstance().getProgram(program);
		this.config = ShaderManager.getInstance().createConfigForProgram(program);
	}
	
	public Program getProgram()
	{
		return program;
	}
	
	public ProgramConfig getConfig()
	{
		return config;
	}
	
	public boolean isActive()
	{
		// Active only when buffering is on and the view holds this object's own program and
		// config, compared by identity; another effect's program makes this false.
		return view.getBufferingEnabled() && view.getCustomProgram()==program && view.getCustomProgramConfig()==config;
	}
	
	public void setActive(boolean active)
	{
		if (isActive() != active)
		{
			// needsUpdates is sampled before and after the view changes, and if it differs, the
			// negation of the old value is the new one.
			boolean needsUpdates = needsUpdates();
			view.setBufferingEnabled(active);
			view.setCustomProgram(active ? program : null);
			view.setCustomProgramConfig(active ? config : null);
			if (needsUpdates != needsUpdates())
			{
				setNeedsUpdates(!needsUpdates);
			}
		}
	}
	
	@Override
	public void decorationLoaded(GameScene gameScene)
	{
		view = gameScene.getAlleyRenderer();
		alley = gameScene.getAlley();
		setActive(true);
	}

	@Override
	public void decorationUnloaded(GameScene gameScene)
	{
		setActive(false);
	}

}
