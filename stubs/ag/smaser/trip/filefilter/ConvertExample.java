// Example that does the host's part: creates the real ICEpdf adapter and drives one conversion.
// Usage: INPUT TYPE OUTPUT [NAME=VALUE]... [WORD]...
package ag.smaser.trip.filefilter;

import ag.smaser.trip.filefilter.icepdf.Adapter;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

public class ConvertExample {

    public static void main(String[] args) throws Exception {
        String input=args[0];
        AdapterOutputType type=AdapterOutputType.valueOf(args[1]);
        String output=args[2];
        Adapter adapter=new Adapter();
        for(int i=3;i<args.length;i++) {
            int eq=args[i].indexOf('=');
            if(eq>0)
                adapter.setAdapterProperty(args[i].substring(0,eq), args[i].substring(eq+1));
            else
                adapter.addHitWord(args[i]);
        }
        System.out.println("checkConversion: "+adapter.checkConversion(type, input));
        try(InputStream in=new FileInputStream(input)) {
            Conversion conv=new Conversion(in, input, type);
            try {
                adapter.openConversion(conv);
                adapter.convert(conv, output);
            } finally {
                adapter.closeConversion(conv);
            }
            if(type==AdapterOutputType.Text) {
                System.out.println(conv.getResult());
                for(Map.Entry<String, String> e:conv.getExtractedProperties().entrySet())
                    System.out.println(e.getKey()+": "+e.getValue());
            } else {
                System.out.println(output);
            }
        } catch(FileFilterException e) {
            System.err.println(e.getReturnCode()+": "+e.getMessage());
            System.exit(1);
        }
    }
}
