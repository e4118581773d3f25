/*
 * Loads a questionnaire layout from an XML file, turning each checkbox element into a Checkbox
 * with a label and grid coordinates and taking the row count from the first numRows element.
 * Parsing runs in the constructor and any failure is swallowed, so callers get the checkboxes read
 * before the failure and numRows stays -1.
 */
package ie.norledor.omr;

import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class QuestionnaireDefinition {
	private ArrayList<Checkbox> checkboxList = new ArrayList<Checkbox>();
	private int numRows = -1;
	
	public QuestionnaireDefinition(String filePath) {
		parseQuestionnaireFile(filePath);
	}
	
	/**
	 * Returns the internal list itself, so setMarked calls made by the command line change these
	 * same objects.
	 */
	public ArrayList<Checkbox> getCheckboxDefinitions() {
		return checkboxList;
	}
	
	public int getNumRows() {
		return numRows;
	}
	
	private void parseQuestionnaireFile(String filePath) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			//Do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);
			
			DocumentBuilder dBuilder = dbf.newDocumentBuilder();
			Document dom = dBuilder.parse(filePath);
			
			Element questionnaire = dom.getDocumentElement();
			
			NodeList checkboxes = questionnaire.getElementsByTagName("checkbox");
			
			if(checkboxes != null && checkboxes.getLength() > 0) {
				for(int i = 0;i < checkboxes.getLength();++i) {
					Element checkboxElement = (Element) checkboxes.item(i);
					Checkbox checkbox = getCheckbox(checkboxElement);
					
					checkboxList.add(checkbox);
				}
			}
			
			NodeList numRowsList = questionnaire.getElementsByTagName("numRows");
			if(numRowsList != null && numRowsList.getLength() > 0) {
				//May be > 1, but highly unlikely
				Element numRowElement = (Element) numRowsList.item(0);
				// Reads the element's first child text, e.g. <numRows>10</numRows> gives 10.
				numRows = Integer.parseInt((numRowElement.getFirstChild().getNodeValue()));
			}
		}
		catch(Exception e) {
			//Parse errors are ignored
		}
	}
	
	private Checkbox getCheckbox(Element checkboxElement) {
		String label = checkboxElement.getAttribute("label");
		
		String coordinates = checkboxElement.getAttribute("coordinate");
		// The coordinate attribute holds x,y, e.g. "3,7" gives x 3 and y 7; a malformed value
		// throws and ends parsing, leaving later checkboxes out.
		String[] coords = coordinates.split("\\,");
		int xCoord = Integer.parseInt(coords[0]);
		int yCoord = Integer.parseInt(coords[1]);
		
		return(new Checkbox(xCoord, yCoord,label));
	}
}
