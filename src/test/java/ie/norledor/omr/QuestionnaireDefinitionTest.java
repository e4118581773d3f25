/*
 * Checks that QuestionnaireDefinition gives up on bad input without throwing.
 */
package ie.norledor.omr;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QuestionnaireDefinitionTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aMalformedCheckboxOrMissingFileStopsTheParseWithoutFailing() throws Exception {
		File config = tmp.newFile("questionnaire.xml");
		// Checkbox B's coordinate has no comma; the parse stops there, keeping A, dropping B and
		// never reaching numRows, so the row count stays -1.
		Files.write(config.toPath(), ("<questionnaire><checkbox label=\"A\" coordinate=\"1,1\"/>"
				+ "<checkbox label=\"B\" coordinate=\"2\"/><numRows>30</numRows></questionnaire>")
				.getBytes(StandardCharsets.UTF_8));

		QuestionnaireDefinition questionnaire = new QuestionnaireDefinition(config.getPath());
		assertEquals(1, questionnaire.getCheckboxDefinitions().size());
		assertEquals("A", questionnaire.getCheckboxDefinitions().get(0).getLabel());
		assertEquals(-1, questionnaire.getNumRows());

		// A file that does not exist yields no checkboxes and the same -1.
		QuestionnaireDefinition missing = new QuestionnaireDefinition(new File(tmp.getRoot(), "none.xml").getPath());
		assertEquals(0, missing.getCheckboxDefinitions().size());
		assertEquals(-1, missing.getNumRows());
	}
}
