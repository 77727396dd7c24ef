// Stand-in for XMLmind XML Editor, which is not available here.
package com.xmlmind.xmleditapp.kit;

public abstract class AppAction {

	protected App app;

	public void setApp(App app) {
		this.app = app;
	}

	public abstract void doIt();

	public abstract void updateEnabled();

}
