/*
 * Downloads the list of cities as a JSON array and copies each entry into a Ville. Cities whose id
 * is not yet in the local database are stored there, and the list is returned. doInBackground
 * sends the request and passes the parsed array to FormulateTheData, which opens its own RestoDB
 * over the task's context for the inserts. onPostExecute acts only on failure: it shows a
 * connection toast and, when no city list view was supplied, starts MainLoginActivity.
 */
package com.brirovio.apps.foodz.server;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirovio.apps.foodz.Helper;
import com.brirovio.apps.foodz.MainLoginActivity;
import com.brirovio.apps.foodz.adapters.ListVilleAdapter;
import com.brirovio.apps.foodz.data.Ville;
import com.brirovio.apps.foodz.data.db.RestoDB;

import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetVilleAsync extends AsyncTask<String, Integer ,ArrayList<Ville>> {
    private Context context;
    private String BaseUri = "https://203.0.113.10/resto/Api/RestoApi";
    private ArrayList<Ville> resultList;
    private RestoDB db;
    private ListView citiesList;
    private LinearLayout homeCities;
    private TextView homeCity;
    private ListVilleAdapter adapter;
    private int size;

    public GetVilleAsync(Context context,RestoDB db, LinearLayout homeCities, TextView homeCity, ListView citiesList, ListVilleAdapter adapter, int size){
        this.context=context;
        this.db=db;
        this.citiesList=citiesList;
        this.homeCities=homeCities;
        this.homeCity=homeCity;
        this.adapter=adapter;
        this.size=size;
    }

    @Override
    protected ArrayList<Ville> doInBackground(String... params) {
        HttpParams httpParameters = new BasicHttpParams();
        // These limits are longer than those of the other requests: 15 seconds to connect and 20
        // seconds of read silence.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
        HttpConnectionParams.setSoTimeout(httpParameters, 20000);
        HttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpContext localContext = new BasicHttpContext();
        HttpGet request = new HttpGet(BaseUri + "/GetVille");
        String responseBody = null;
        Log.i(context.getPackageName(),"downloading..."+BaseUri + "/GetVille");
        try {
            HttpResponse response = httpclient.execute(request, localContext);
            // A non-200 status and an exception both leave responseBody null, so the task returns
            // null.
            if (response.getStatusLine().getStatusCode()== HttpStatus.SC_OK){
                HttpEntity entity = response.getEntity();
                responseBody = Helper.getASCIIContentFromEntity(entity);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            Log.e(context.getPackageName(),"ClientProtocolException in callWebService(). " + e.getMessage());
        } catch (Exception e) {
            Log.e(context.getPackageName(), "unknown exception - get resto from server /GetVille");
        }
        if(responseBody != null && !responseBody.isEmpty()) {
            try {
                Log.i(context.getPackageName(),"start fetching data....");
                // The body must be a top-level JSON array. An object or malformed text throws
                // JSONException, which is logged, and the task returns null.
                return FormulateTheData(new JSONArray(responseBody));
            } catch (JSONException e) {
                Log.e(context.getPackageName(), e.getMessage());
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<Ville> villes) {
        if (villes==null){
            Toast.makeText(context,"check out your connexion...",Toast.LENGTH_SHORT).show();
            // A failure starts MainLoginActivity only when no list view was supplied; otherwise
            // the toast is the only feedback.
            if(citiesList==null){
                Intent goToMain = new Intent(context, MainLoginActivity.class);
                context.startActivity(goToMain);
            }
        }
        super.onPostExecute(villes);
    }

    private ArrayList<Ville> FormulateTheData(JSONArray result) throws JSONException {
        ArrayList<Ville> _resultList=null;
        if (result!=null){
            // A new RestoDB replaces the db field set by the constructor, so the inserts always go
            // through the task's own context.
            db=new RestoDB(context);
            try{
                db.open();
            }
            catch (SQLException e){
                Log.e(context.getPackageName(),e.getMessage());
                // If the database cannot be opened, the list is still null and is returned, so the
                // whole download counts as failed.
                return _resultList;
            }
            _resultList=new ArrayList<>();
            for(int i=0;i<result.length();i++){
                // each json object holds one city; unknown cities are stored locally
                JSONObject obj = result.getJSONObject(i);
                Ville ville = new Ville();
                // Missing or null fields fall back to 0 for numbers and to an empty string for
                // text. For example, {"ID":7} yields id 7, an empty name and info, and code 0.
                ville.setId(obj.isNull("ID") ? 0 :obj.getInt("ID"));
                ville.setName(obj.isNull("Name") ? "" : obj.getString("Name"));
                ville.setVilleInfo(obj.isNull("VilleInfo") ? "" : obj.getString("VilleInfo"));
                ville.setVilleCode(obj.isNull("Code") ? 0 : obj.getInt("Code"));
                // A null lookup means no stored row has this id. Known cities are not rewritten,
                // but they are still added to the result, and a repeated id in one response is
                // inserted once.
                if (db.IsVilleExist(ville.getId())==null){
                    db.CreateVille(ville);
                }
                _resultList.add(ville);
            }
            db.close();
        }
        // Returns null only when the array is null or the database fails to open. An empty array
        // gives an empty list.
        return _resultList;
    }
}
