/*
 * Cancels one reservation on the server with a PUT carrying its id. The local database is updated
 * only when the reply body is exactly "1" followed by a newline. onPreExecute shows the progress
 * bar, and doInBackground sends the request and returns the body, or null. onPostExecute then
 * hides the bar, calls updateReservationState on RestoDB for the same id, and reports the outcome
 * in a toast. The id passes from the background step to the UI callback through a field, so one
 * instance serves one cancellation.
 */
package com.brirovio.apps.foodz.server;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brirovio.apps.foodz.Helper;
import com.brirovio.apps.foodz.data.db.RestoDB;

import java.sql.SQLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.HttpStatus;

public class CancelReservationAsync  extends AsyncTask<Integer, Integer,String> {
    private Context context;
    private ProgressBar progressContainer;
    private RestoDB db;
    /**
     * Set in doInBackground from the first parameter and read in onPostExecute, which AsyncTask
     * always runs afterwards.
     */
    private int idReserv;

    public CancelReservationAsync(Context context, ProgressBar progressContainer, RestoDB db){
        this.context=context;
        this.progressContainer=progressContainer;
        this.db=db;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressContainer.setVisibility(View.VISIBLE);
    }

    @Override
    protected String doInBackground(Integer... params) {
        String responseBody = null;
        // With no id, nothing is sent and null is returned, which onPostExecute reports as a
        // server error.
        if (params!=null && params.length>0){
            HttpParams httpParameters = new BasicHttpParams();
            // HttpClient values are in milliseconds: connecting gives up after 5 seconds, and a
            // read gives up after 15 seconds of silence.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
            HttpConnectionParams.setSoTimeout(httpParameters, 15000);
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            HttpContext localContext = new BasicHttpContext();
            idReserv=params[0];
            HttpPut request = new HttpPut("https://203.0.113.10/resto/Api/RestoApi/CancelReservation?id=" + params[0]);
            Log.i(context.getPackageName(), "put...https://203.0.113.10/resto/Api/RestoApi/CancelReservation?id=" + params[0]);
            try {
                HttpResponse response = httpclient.execute(request, localContext);
                // Only status 200 yields a body. Any other status is logged and leaves
                // responseBody null.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    responseBody = Helper.getASCIIContentFromEntity(entity);
                } else {
                    Log.d(context.getPackageName(), "response " + response.getStatusLine().getStatusCode());
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
                Log.e(context.getPackageName(), "ClientProtocolException in callWebService(). " + e.getMessage());
            } catch (Exception e) {
                Log.e(context.getPackageName(), "unknown exception - get resto from server /CancelReservation");
            }
            // An empty body is folded into null, so onPostExecute has a single failure case to
            // test.
            if (responseBody != null && !responseBody.isEmpty()) {
                Log.i(context.getPackageName(), "start fetching data...."+responseBody);
            } else responseBody = null;
        }
        return responseBody;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        progressContainer.setVisibility(View.GONE);
        // The match is exact and includes the trailing newline. A body of "1" alone, or "1"
        // followed by CR LF, takes the error branch.
        if (s!=null && s.equals("1\n")){
            Log.d(context.getPackageName(),"cancel "+s);
            try {
                db.open();
            } catch (SQLException e) {
                Log.e(context.getPackageName(),e.getMessage());
            }
            // A count above zero means at least one local row changed. A count of zero shows the
            // local-problem toast even though the server accepted the cancellation.
            if(db.updateReservationState(idReserv)>0){
                Toast.makeText(context,"updated successfully",Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context,"local problem",Toast.LENGTH_SHORT).show();
            }
            // The database is closed in this branch only; the error branch never opens it.
            db.close();
        } else {
            Log.d(context.getPackageName(),"cancel error "+s);
            Toast.makeText(context,"server error...please try later",Toast.LENGTH_SHORT).show();
        }
    }
}
