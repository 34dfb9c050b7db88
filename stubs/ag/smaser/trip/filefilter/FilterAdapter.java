// Stand-in for the host's file-filter framework: the base class every adapter extends, holding
// what the host sets on it and handing the adapter's results back to the conversion.
package ag.smaser.trip.filefilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class FilterAdapter {

    private final Map<String, String> m_adapterProperties=new HashMap<String, String>();
    private final List<String> m_hitWords=new ArrayList<String>();

    public abstract ConvertAbility checkConversion(AdapterOutputType desiredType, String inputFilename)
            throws FileFilterException;

    public abstract void openConversion(Conversion conv) throws FileFilterException;

    public abstract void convert(Conversion conv, String outputFilePath) throws FileFilterException;

    public abstract void closeConversion(Conversion conv) throws FileFilterException;

    public void setAdapterProperty(String name, String value) {
        m_adapterProperties.put(name, value);
    }

    protected boolean hasAdapterProperty(String name) {
        return m_adapterProperties.containsKey(name);
    }

    protected String getAdapterProperty(String name) {
        return m_adapterProperties.get(name);
    }

    public void addHitWord(String word) {
        m_hitWords.add(word);
    }

    protected boolean applyHighlighting() {
        return !m_hitWords.isEmpty();
    }

    protected boolean hasHitWord(String word) {
        for(String hit:m_hitWords)
            if(hit.equalsIgnoreCase(word))
                return true;
        return false;
    }

    protected void addConversionResult(Conversion conv, String text) {
        conv.appendResult(text);
    }

    protected void addExtractedProperty(Conversion conv, String name, String value) {
        conv.putProperty(name, value);
    }

    protected void logDebug(String message) {
        System.err.println(message);
    }

    protected void throwError(FilterReturnCode code, String message, Throwable cause) throws FileFilterException {
        throw new FileFilterException(code, message, cause);
    }
}
