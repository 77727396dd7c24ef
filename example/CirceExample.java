// Example: does XMLmind XML Editor's part for CirceAction.
import com.xmlmind.xmleditapp.kit.App;

import fr.lorvetor.certic.xml.xxe.circe.CirceAction;

public class CirceExample {

	public static void main(String[] args) {
		CirceAction action = new CirceAction();
		// Arguments in order: end point, API key, application id, pipeline id.
		action.setEndPoint(args[0]);
		action.setApiKey(args[1]);
		action.setAppId(args[2]);
		action.setPipelineId(args[3]);
		action.setApp(new App());
		action.doIt();
	}

}
