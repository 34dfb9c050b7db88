package ag.smaser.trip.filefilter.icepdf;

import ag.smaser.trip.filefilter.AdapterOutputType;
import ag.smaser.trip.filefilter.Conversion;
import ag.smaser.trip.filefilter.ConvertAbility;
import ag.smaser.trip.filefilter.FileFilterException;
import ag.smaser.trip.filefilter.FilterAdapter;
import ag.smaser.trip.filefilter.FilterReturnCode;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.icepdf.core.pobjects.Document;
import org.icepdf.core.pobjects.PInfo;
import org.icepdf.core.pobjects.Page;
import org.icepdf.core.pobjects.annotations.Annotation;
import org.icepdf.core.pobjects.annotations.AnnotationFactory;
import org.icepdf.core.pobjects.annotations.BorderStyle;
import org.icepdf.core.pobjects.graphics.text.LineText;
import org.icepdf.core.pobjects.graphics.text.PageText;
import org.icepdf.core.pobjects.graphics.text.WordText;
import org.icepdf.core.util.GraphicsRenderingHints;
import org.w3c.dom.DOMException;

/**
 * Adapter for Adobe PDF files, using ICEpdf.
 *
 */
public class Adapter extends FilterAdapter {

    /**
     * Holds the open document between openConversion and closeConversion; null means no document
     * is open.
     */
    private Document m_pdfDocument=null;

    /**
     * Called to verify if a requested conversion can be done, or not.
     * @param desiredType The desired output type, either Html or Text
     * @param inputFilename The name of the input document
     * @return One of the ConvertAbility values
     * @throws FileFilterException Thrown on error
     */
    public ConvertAbility checkConversion(AdapterOutputType desiredType, String inputFilename)
            throws FileFilterException {
        //sanitize file name
        String fname=inputFilename.toLowerCase();
        // Strips any number of trailing quote characters, so a name like "report.PDF'" still
        // matches. The check is case-insensitive because the name was lowercased first.
        while(fname.endsWith("\"")||fname.endsWith("'"))
            fname=fname.substring(0,fname.length()-1);
        logDebug("ICEpdf adapter: checkConversion("+desiredType.toString()+",'"+fname+"')");
        // Only a .pdf name with Html output is accepted. Every other combination, including Text,
        // reports No.
        if(fname.endsWith(".pdf")&&(desiredType==AdapterOutputType.Html))
            return ConvertAbility.Yes;
        else
            return ConvertAbility.No;
    }

    /**
     * Opens the conversion object to a file or ZIP input stream
     * @param conv A pointer to the Conversion object
     * @throws FileFilterException Thrown on error
     */
    public void openConversion(Conversion conv) throws FileFilterException {
        // Disable file caching if property EnableFileCache is set to anything other than True
        if((hasAdapterProperty("EnableFileCache"))&&(!getAdapterProperty("EnableFileCache").equalsIgnoreCase("True"))) {
            // This is a static setting, so it applies to every ICEpdf Document in this JVM.
            // Nothing here turns it back on.
            Document.setCachingEnabled(false);
            logDebug("ICEpdf adapter: File caching disabled by property EnableFileCache");
        }
        // Libs spam console with logging, disable it
        // NOTE: you will get ZERO logging available from your app into system log
        final LogManager logManager = LogManager.getLogManager();
        logManager.reset();
        Logger globalLogger = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
        globalLogger.setLevel(Level.OFF);
        // conversion
        try {
            // A failed open leaves the field null, so closeConversion, which always runs, skips
            // dispose.
            m_pdfDocument=new Document();
            m_pdfDocument.setInputStream(conv.getInputStream(), conv.getFileName());
        } catch(Exception e) {
            m_pdfDocument=null;
            throw new FileFilterException(FilterReturnCode.CouldNotOpen,e);
        }
    }

    /**
     * Closes conversion object, releasing open handles and deleting temporary
     * evidence if any. Always called - do not throw an error if corresponding
     * openConversion was not called or not successfully.
     * @param dummy Unused
     * @throws FileFilterException Thrown on error
     */
    public void closeConversion(Conversion dummy) throws FileFilterException {
        // Also reached when openConversion never ran or failed, so a null field must be tolerated.
        if(null!=m_pdfDocument){
            m_pdfDocument.dispose();
            m_pdfDocument=null;
        }
    }

    /**
     * Performs the conversion of a PDF to HTML or text, using ICEpdf
     * @param conv Instructions on how to perform the conversion
     * @param outputFilePath Where to store the generated HTML, must be a valid location
     * @throws FileFilterException Thrown on error
     */
    public void convert(Conversion conv,String outputFilePath) throws FileFilterException {
        // The HTML output stream; the finally block below closes it even when writing fails.
        FileOutputStream fos=null;
        try {
            // Call the right code depending on requested output type
            if(conv.getOutputType()==AdapterOutputType.Text){
                // Text extraction
                int lastChar=' ';
                // Loop through every page in the document and extract text
                StringBuilder sb=new StringBuilder();
                // Page indices are zero-based, and the page count is read once.
                for(int i=0,mi=m_pdfDocument.getNumberOfPages();i<mi;i++) {
                    PageText pageText = m_pdfDocument.getPageText(i);
                    // Pages that yield no text or no lines add nothing to the result.
                    if (pageText != null&&pageText.getPageLines()!=null) {
                        String pageStr=pageText.toString();
                        if(lastChar!=' '&&!pageStr.startsWith(" "))
                            sb.append(" ");
                        sb.append(pageStr);
                    }
                }
                // Return the PDF text
                addConversionResult(conv, sb.toString());
                // Return the document Info entries as extracted properties; a PDF without an Info
                // dictionary has none.
                PInfo pinfo=m_pdfDocument.getInfo();
                HashMap<Object, Object> lmap = pinfo!=null ? pinfo.getEntries() : new HashMap<Object, Object>();
                Iterator piter = lmap.keySet().iterator();
                while (piter.hasNext()) {
                    Object prop = piter.next();
                    String pKey = prop.toString();
                    // A null Info value throws here, and the catch below turns it into a
                    // ConversionError.
                    String pValue = lmap.get(prop).toString();
                    addExtractedProperty(conv, pKey, pValue);
                }
            }else if(conv.getOutputType()==AdapterOutputType.Html){
                // HTML conversion
                PInfo dinfo=m_pdfDocument.getInfo();
                String safeFilename="";
                if(conv.getFileName().length()>0){
                    String baseName=conv.getFileName();
                    // A backslash is only looked for when there is no forward slash. For example,
                    // "a/b\\c.pdf" becomes "b\\c" and "C:\\docs\\Report.PDF" becomes "Report".
                    int x=baseName.lastIndexOf('/');
                    if(x<0)
                        x=baseName.lastIndexOf('\\');
                    if(x>=0)
                        baseName=baseName.substring(x+1);
                    // The extension is matched case-insensitively, and exactly four characters are
                    // removed.
                    if(baseName.toLowerCase().endsWith(".pdf"))
                        baseName=baseName.substring(0,baseName.length()-4);
                    safeFilename=baseName;
                }else{
                    safeFilename="converted";
                }
                // determine best possible document name, to avoid blank title
                String docTitle=conv.getFileName();
                // The title is chosen in this order: the file name as given, then the PDF Info
                // title, then the stripped name.
                if(docTitle==null||docTitle.length()==0)
                    docTitle=dinfo!=null?dinfo.getTitle():null;
                if(docTitle==null||docTitle.length()==0)
                    docTitle=safeFilename;
                // Output HTML file
                File htmlOutFile=new File(outputFilePath);
                // UTF-8 is written explicitly, so the output does not depend on the platform
                // default charset.
                fos=new FileOutputStream(htmlOutFile);
                OutputStreamWriter osw=new OutputStreamWriter(fos,"UTF-8");
                osw.write("<!DOCTYPE html>\n");
                osw.write("<html><head>");
                osw.write("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">");
                osw.write("<title>");
                // The ampersand must be replaced first; otherwise the entities produced for < and
                // > would be escaped a second time.
                osw.write(docTitle.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;"));
                osw.write("</title></head><body>\n");
                // render
                for(int pi=0;pi<m_pdfDocument.getNumberOfPages();pi++){
                    logDebug("ICEpdf adapter: rendering page "+(pi+1)+" /  "+m_pdfDocument.getNumberOfPages());
                    // Failures are caught per page, so one bad page writes a marker instead of
                    // aborting the whole document.
                    try{
                        // Highlight hit words with PDF annotations
                        if(applyHighlighting()){
                            logDebug("ICEpdf adapter: applying highlighting...");
                            Page pdfPage=m_pdfDocument.getPageTree().getPage(pi);
                            // The page is initialised first so that its text and word bounds are
                            // available.
                            pdfPage.init();
                            ArrayList<LineText> lineTexts=null;
                            PageText pagetext=pdfPage.getText();
                            if(pagetext!=null)
                                lineTexts=pagetext.getPageLines();
                            if(lineTexts!=null){
                                for(LineText lt:lineTexts){
                                    for(WordText wt:lt.getWords()){
                                        if(hasHitWord(wt.getText())){
                                            logDebug("ICEpdf adapter: highlighting word \""+wt+"\"");
                                            // The highlight covers the word's bounds, widened to
                                            // the enclosing integer rectangle.
                                            Annotation annot=AnnotationFactory.buildAnnotation(m_pdfDocument.getPageTree().getLibrary(), Annotation.SUBTYPE_HIGHLIGHT, wt.getBounds().getBounds());
                                            BorderStyle bdst=new BorderStyle();
                                            bdst.setBorderStyle(BorderStyle.BORDER_STYLE_SOLID);
                                            bdst.setStrokeWidth(2f);
                                            annot.setBorderStyle(bdst);
                                            annot.setColor(Color.RED);
                                            // Annotations are added to the page before renderPage
                                            // below, so they appear in its SVG.
                                            pdfPage.addAnnotation(annot);
                                        }
                                    }
                                }
                            }
                        }
                        renderPage(osw,m_pdfDocument,pi);
                    }catch(Exception rex){
                        rex.printStackTrace();
                        osw.write("<p><strong>PAGE #"+(pi+1)+" FAILED TO RENDER</strong></p><br/>\n");
                    }
                }
                osw.write("</body></html>");
                osw.flush(); osw.close();
            }
        }catch(IOException e){
            throwError(FilterReturnCode.ConversionError,"Conversion failed (IO error): "+e.toString(),e);
        }catch(Throwable e){
            // This also catches runtime errors, such as use without a successful openConversion,
            // and reports them as ConversionError.
            throwError(FilterReturnCode.ConversionError,"Conversion failed (other): "+e.toString(),e);
        }finally{
            if(fos!=null)
                try{ fos.close(); }catch(IOException e){ }
        }
    }

    /**
     * Streams the generated SVG and writes it inline into the HTML, followed by a line break.
     */
    private void appendSvg(Writer w, SVGGraphics2D svgGenerator, boolean useCSS) throws IOException {
        StringWriter pwriter=new StringWriter();
        svgGenerator.stream(pwriter, useCSS);
        String svgXml=pwriter.toString();
        // Drops everything before the svg element so that it can be embedded in HTML. Output
        // without "<svg" throws here, and the caller's per-page catch handles it.
        svgXml=svgXml.substring(svgXml.indexOf("<svg"));
        w.write(svgXml);
        w.write("\n<br/>\n");
    }

    /**
     * Renders one page to SVG with Batik, with no rotation at 100% zoom, and appends the result to
     * w.
     */
    private void renderPage(Writer w, Document pdfDoc, int pageNr) throws DOMException, IOException, InterruptedException {
        // Create an instance of org.w3c.dom.Document.
        org.w3c.dom.Document document = GenericDOMImplementation.getDOMImplementation().createDocument(null, "svg", null);

        // Create an instance of the SVG Generator.
        SVGGraphics2D svgGenerator = new SVGGraphics2D(document);

        // render the page to SVG (print rendering hints, crop box)
        float rotation = 0f;
        float userZoom = 1.0f;
        // The canvas is sized to the page before painting, so the SVG viewport matches the page
        // dimensions.
        svgGenerator.setSVGCanvasSize(pdfDoc.getPageDimension(pageNr, rotation, userZoom).toDimension());
        pdfDoc.paintPage(pageNr, svgGenerator, GraphicsRenderingHints.PRINT, Page.BOUNDARY_CROPBOX, rotation, userZoom);
        appendSvg(w, svgGenerator, true);
    }

}
