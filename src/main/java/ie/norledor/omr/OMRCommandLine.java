/*
 * Runs OMR analysis over image files named on the command line and writes one tab-separated
 * results line per readable image. parseCommandLineOptions sets the flags, row and column counts,
 * output writer and debug directory. doIt then configures a single OMR instance from them and
 * analyses each file in sorted order. With -r each image is retried at four orientations until one
 * succeeds; with -f the ticks are matched against a questionnaire definition and reported as
 * checkbox labels.
 */
package ie.norledor.omr;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

public class OMRCommandLine implements OMRMajorEventObserver {
	protected static final String SEP = "\t";
	private boolean feedbackMode = false;
	private boolean embeddedMode = false;
	private boolean multiPageMode = false;
	private String configFilePath = "";
	
	/**
	 * Defaults to standard output, where each results line follows the file name that doIt prints;
	 * -o swaps in a file writer.
	 */
	protected PrintWriter resultsWriter = new PrintWriter(System.out);
	
	/**
	 * Null unless -d is given; then every analysis attempt writes a debug image into it.
	 */
	protected File debugDir = null;
	/**
	 * Null unless -b is given; when set, doIt passes it to OMR and turns on suppression of the
	 * barcode failure error.
	 */
	protected String barcodeFailToken = null;
	private boolean pageOrientationRotation = false;
	
	private int numRows = 0;
	private int numCols = 0;

	public static void main(String[] args) throws IOException,Exception {
		OMRCommandLine omrcl = new OMRCommandLine();
		omrcl.doIt(args);
	}

	protected void doIt(String[] args) throws IOException,Exception {
		if(args.length == 0) {
			usage();
			return;
		}
		
		// Parsing has side effects before any image is read: -o opens the output file and -d
		// creates the debug directory.
		List<File> imageFiles = parseCommandLineOptions(args);

		// File ordering compares path names, so output comes in path order whatever order the
		// arguments had.
		Collections.sort(imageFiles);
		
		
		OMR omr = new OMR();
		
		if(barcodeFailToken != null) {
			omr.setBarcodeFailToken(barcodeFailToken);
			omr.setSuppressBarcodeFailError(true);
		}
		
		omr.addMajorEventObserver(this);
		
		omr.setNumRows(numRows);
		omr.setNumCols(numCols);
		
		if(embeddedMode) {
			omr.setEmbeddedMode(true);
			// Embedded mode fixes the column count at 4, overriding any -a value applied just
			// above.
			omr.setNumCols(4);
		}
		
		if(multiPageMode) {
			omr.setMultiPageMode(true);
		}
		int successCount = 0;
		// A missing file throws and ends the whole run, while an unreadable one only gets an error
		// line.
		for(File scanImageFile : imageFiles) {
			System.out.print(scanImageFile.getName() + " ");
			System.out.flush();
			if(!scanImageFile.exists()) {
				throw new FileNotFoundException("File " + scanImageFile.getPath() + " not found.");
			}
			
			// A subdirectory or a file that is no image gets an error line instead of results.
			BufferedImage image = null;
			try {
				image = ImageIO.read(scanImageFile);
			}
			catch(IOException e) {
				// image stays null
			}
			if(image == null) {
				resultsWriter.write("File " + scanImageFile.getPath() + " is not a readable image.\n");
				resultsWriter.flush();
				continue;
			}
			
			//0,1,2,3 => 0,90,180,270
			for(int r = 0;r < (pageOrientationRotation ? 4 : 1);++r) {
				DebugImage debugImage = null;

				try {
					if(debugDir != null) {
						// The r prefix gives each orientation attempt its own debug file, e.g.
						// r2-scan.png for the third attempt on scan.png.
						File debugImageFile = new File(debugDir,"r"+r+"-"+scanImageFile.getName());
						debugImage = new DebugImage(omr,debugImageFile);
					}
					
					AnalysisResult result = omr.analyzeImage(image,r);
					++successCount;
					
					if(feedbackMode) {
						// The definition is re-read from configFilePath for every successfully
						// analysed image, and this local numRows shadows the -q field.
						QuestionnaireDefinition questionnaire = new QuestionnaireDefinition(configFilePath);
						ArrayList<Checkbox> checkboxList = questionnaire.getCheckboxDefinitions();
						int numRows = questionnaire.getNumRows();
						String questionnaireAnswers = "";
						
						List<Blotch> blotches = extractIndividualBoxes(result,numRows);
						
						Iterator<Checkbox> checkBoxIter = checkboxList.iterator();
						while(checkBoxIter.hasNext()) {
							Checkbox checkbox = checkBoxIter.next();
							
							int x = checkbox.getX();
							int y = checkbox.getY();
							
							Iterator<Blotch> blotchesIter = blotches.iterator();
							while(blotchesIter.hasNext()) {
								Blotch blotch = blotchesIter.next();
								// A checkbox takes a blotch's state only on an exact grid position
								// match; marked labels are appended with a leading comma, so
								// marked A and C give ",A,C".
								if(blotch.getX() == x && blotch.getY() == y) {
									checkbox.setMarked(blotch.isMarked());
									if(checkbox.isMarked()) {
										questionnaireAnswers += ","+checkbox.getLabel();
									}
								}
							}
						}
						
						resultsWriter.write(result.barcode);
						resultsWriter.write(SEP);
						resultsWriter.write(questionnaireAnswers);
						resultsWriter.write("\n");
						resultsWriter.flush();
						
						break;
					}
					else {
						//r * 90: rotation of page (0=0*90,1=1*90,2=2*90,3=3*90)
						resultsWriter.write(result.barcode);
						resultsWriter.write(SEP);
						resultsWriter.write(result.answers);
						resultsWriter.write(SEP);
						// The default columns are barcode, answers, option count and rotation in
						// degrees, e.g. r = 2 writes 180.
						resultsWriter.write(""+result.numberOfAnswerOptions);
						resultsWriter.write(SEP);
						resultsWriter.write(""+(r*90));
						if(multiPageMode) {
							resultsWriter.write(SEP);
							resultsWriter.write(result.answerSheetMarkers);
						}
						resultsWriter.write("\n");
						resultsWriter.flush();
						break;
					}
				}
				catch(OMRException oe) {
					System.err.println(oe.toString());
					// With rotation on, failures before the last orientation only go to standard
					// error; the finally block still writes that attempt's debug image before the
					// loop continues.
					if(pageOrientationRotation && r != 3) {
						continue;
					}
					// The last failure is written in place of a results line, so the image still
					// gets one output line.
					resultsWriter.write(oe.toString() + "\n");
					resultsWriter.flush();
					oe.printStackTrace();
				}
				finally {
					// Runs after success, failure and continue alike, so each attempt that created
					// a debug image writes it.
					if(debugImage != null) {
						debugImage.writeImage();
					}
				}
			}
		}
	}

	/**
	 * Maps question index i and option j onto a 1-based grid. For example, numRows 10 and 4
	 * options with i = 12 give y = 3, column group 1 and x = 5..8, and i = 9 gives y = 10 in
	 * column group 0. numRows must be non-zero.
	 */
	private List<Blotch> extractIndividualBoxes(AnalysisResult result,int numRows) {

		// Each row of answerTicks must hold at least numAnswerOptions entries, since every option
		// index below that count is read.
		boolean[][] answerTicks = result.answerTicks;
		int numAnswerOptions = result.numberOfAnswerOptions;
		
		ArrayList<Blotch> blotches = new ArrayList<Blotch>();
		
		int numAnswerTicks = answerTicks.length;
		for(int i = 0;i < numAnswerTicks;++i) {
			boolean[] question = answerTicks[i];
			
			for(int j = 0;j < numAnswerOptions;++j) {
				int yCoord = (i % numRows) + 1;
				int colGroup = i / numRows;
				int xCoord = (colGroup * numAnswerOptions) + j + 1;
				
				blotches.add(new Blotch(xCoord,yCoord,question[j]));
			}
		}
		
		return blotches;
	}
	
	/**
	 * Options and image paths may be interleaved; each valued option consumes the next argument,
	 * and a directory adds only its direct entries.
	 */
	protected List<File> parseCommandLineOptions(String[] args) throws IOException {
		List<File> retFiles = new ArrayList<File>();
		
		for(int i = 0;i < args.length;++i) {
			if("-o".equals(args[i])) {
				File outFile = new File(args[++i]);
				resultsWriter = new PrintWriter(new FileWriter(outFile));
			}
			else if("-q".equals(args[i])) {
				++i;
				numRows = Integer.parseInt(args[i]);
			}
			else if("-a".equals(args[i])) {
				++i;
				numCols = Integer.parseInt(args[i]);
			}
			else if("-f".equals(args[i])) {
				feedbackMode = true;
				++i;
				configFilePath = args[i];
			}
			else if("-e".equals(args[i])) {
				embeddedMode = true;
			}
			else if("-m".equals(args[i])) {
				multiPageMode = true;
			}
			else if("-d".equals(args[i])) {
				debugDir = new File(args[++i]);
				if(!debugDir.exists()) {
					// mkdir creates only the last path element, so the parent directory must
					// already exist.
					debugDir.mkdir();
				}
			}
			else if("-b".equals(args[i])) {
				barcodeFailToken = args[i+1];
				++i;
			}
			else if("-r".equals(args[i])) {
				pageOrientationRotation = true;
			}
			else if("-v".equals(args[i])) {
				System.err.println("OMR Engine " + OMR.VERSION);
				// Exits at once, so no arguments after -v are parsed and no image is analysed.
				System.exit(0);
			}
			else {
				File imageFile = new File(args[i]);
				if(imageFile.isDirectory()) {
					File[] files = imageFile.listFiles();
					retFiles.addAll(Arrays.asList(files));
				}
				else {
					retFiles.add(imageFile);
				}
			}
		}
		
		return retFiles;
	}
	
	/**
	 * These callbacks are empty; doIt takes everything it reports from the AnalysisResult that
	 * analyzeImage returns.
	 */
	@Override
	public void onBlobExtractionComplete(AnalysisStatistics stats) {
		//Not handled for command line program
	}
	@Override
	public void onRowColMarkerRecognitionComplete(AnalysisStatistics stats,
			List<Feature> rowMarkers, List<Feature> colMarkers) {
		//Not handled for this program
	}
	@Override
	public void onOMRComplete(AnalysisStatistics stats) {
		//Not handled for command line program

	}

	@Override
	public void onBarcodeRecognition(AnalysisStatistics stats, String code) {
		//Not handled for command line program
	}

	@Override
	public void onAnswerRecognitionComplete(AnalysisStatistics stats) {
		//Not handled for command line program
	}

	@Override
	public void onInitialChecks(AnalysisStatistics stats) {
		//Not handled (yet) for command line program
	}

	@Override
	public void onCornerRecognition(AnalysisStatistics stats) {
		//Not handled (yet) for command line program
	}

	protected void usage() {
		System.err.println("OMR Engine version " + OMR.VERSION);
		System.err.println("<cmd> [options] imagefile0 [imagefile1] ... etc");
		System.err.println(" -o < file> Output file (one line per record: (file)(tab)barcode(tab)answers)");
		System.err.println(" -d <dir>  Debug images generated in <dir>");
		System.err.println(" -b <fail-token> Enable barcode decode fail error and substitute fail-token for barcode");
		System.err.println(" -v Display OMR engine version and exit");
	}

}
