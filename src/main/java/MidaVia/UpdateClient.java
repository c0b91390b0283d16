/*
 * Command-line client that sends one Submit request to the "/JSPupdate" page under the given base
 * URL and reads the HTML reply line by line. It reports success when a line contains a creation,
 * load or update message. The exit code is 1 on success, -2 on bad usage, and -1 otherwise.
 */
package MidaVia;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

public class UpdateClient {

    /**
     *
     *    UpdateClient servlet-update jarname remoteLocation
     */
    public static void main(String[] args) throws Exception {

        // With fewer than two arguments it exits with -2; with four or more, the else branch below
        // runs, so no remote location is sent.
        if (args.length<2) {
            System.out.println("Usage: UpdateClient URL jarName [remoteLocation] ("+args.length+")") ;
	    System.exit(-2) ;
        }            

        String remoteLocation = null;
        String url=args[0];
        String jarName=args[1];
        String fullURL=null;

        if (args.length == 3) {
            remoteLocation = args[2];
            // Only the remote location is URL-encoded; jarName goes into the query as given.
            fullURL=url+"/JSPupdate?jarName="+jarName+"&remoteLocation="+URLEncoder.encode(remoteLocation)+"&Submit=JSPupdate";
        }
        else {
            fullURL=url+"/JSPupdate?jarName="+jarName+"&remoteLocation=&Submit=JSPupdate";
        }

        System.out.println("INFO: UpdateClient URL:"+url+",JAR name:"+jarName+",remote location:"+remoteLocation+"\ncmd:"+fullURL);
        InputStream is = new URL(fullURL).openStream();

        if (is == null) {
            System.out.println("ERROR: Unable to connect to the Application Server");
	    System.exit(-1) ;
        }
        else {

            int rc = -1;
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            // Scanning stops at the first matching line. The code stays -1 for an invalid name or
            // if nothing matches, as with "deleted!" or "cannot be accessed!".
            for (String line = br.readLine(); (line != null); line = br.readLine()) {

                if (line.indexOf("No JAR name supplied!") != -1) {
                    System.out.println("ERROR: Invalid JAR name");
                    break;
                }
                else if ( (line.indexOf("handler created!") != -1) ||
                          (line.indexOf(" loaded!") != -1) ||
                          (line.indexOf(" updated!") != -1)) {
                    System.out.println("INFO: JAR updated");
                    rc = 1;
                    break;
                }
            }

            br.close();
            System.exit(rc);
        }

    }

}
