// Stand-in for the host's file-filter framework: one conversion job, its input and its results.
package ag.smaser.trip.filefilter;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class Conversion {

    private final InputStream m_inputStream;
    private final String m_fileName;
    private final AdapterOutputType m_outputType;
    private final StringBuilder m_result=new StringBuilder();
    private final Map<String, String> m_properties=new LinkedHashMap<String, String>();

    public Conversion(InputStream inputStream, String fileName, AdapterOutputType outputType) {
        m_inputStream=inputStream;
        m_fileName=fileName;
        m_outputType=outputType;
    }

    public InputStream getInputStream() {
        return m_inputStream;
    }

    public String getFileName() {
        return m_fileName;
    }

    public AdapterOutputType getOutputType() {
        return m_outputType;
    }

    public String getResult() {
        return m_result.toString();
    }

    public Map<String, String> getExtractedProperties() {
        return m_properties;
    }

    void appendResult(String text) {
        m_result.append(text);
    }

    void putProperty(String name, String value) {
        m_properties.put(name, value);
    }
}
