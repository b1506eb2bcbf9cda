/*
 * Registers the given user with the server by POSTing a JSON body built from the User and
 * Helper.REG_ID. On an accepted reply it moves to StartPageActivity. doInBackground serializes a
 * UserToSend with Gson, sends it through PostData, and returns the HTTP status code as a string,
 * or "0" when sending throws. onPostExecute treats 200, 201 and 302 as success. It then starts
 * StartPageActivity and, when the context is an Activity, finishes it; any other result shows a
 * toast with the code.
 */
package com.brirovio.apps.foodz.server;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brirovio.apps.foodz.Helper;
import com.brirovio.apps.foodz.StartPageActivity;
import com.brirovio.apps.foodz.data.User;
import com.brirovio.apps.foodz.data.exposed.UserToSend;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class LoginAsync extends AsyncTask<String, Integer, String> {
    protected User user;
    protected Context context;

    public LoginAsync(Context context, User user){
        this.context=context;
        this.user=user;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.i(context.getPackageName(), "sending user data...");
    }

    @Override
    protected String doInBackground(String... params) {
        String ServerBase = "https://203.0.113.10/resto/Api/RestoApi/SimpleRegister";
        UserToSend toSend = new UserToSend();
        String response;
        toSend.Name = user.getName();
        toSend.Email = user.getEmail();
        toSend.Phone = user.getTel();
        toSend.Regid = Helper.REG_ID;
        toSend.Address = user.getAddress();
        toSend.AccountType =1;
        // A non-empty temporary image takes precedence over the stored picture. Its bytes are
        // Base64-encoded with the DEFAULT flag, which inserts line breaks every 76 characters.
        if (user.getTmpImage()!=null && user.getTmpImage().length()>0)
        {
            toSend.UserPicture = Base64.encodeToString(user.getTmpImage().toByteArray(), Base64.DEFAULT);
        } else toSend.UserPicture = Helper.BitmapToStr(user.getPicture());
        Gson gson=new Gson();
        Log.i(context.getPackageName(),"gsoned object");
        try {
            StatusLine result=PostData(ServerBase, gson.toJson(toSend));
            // The status code is the entire result; the response body is not read.
            response=result.getStatusCode()+"";
        }catch (Exception ex){
            Log.e(context.getPackageName(),"error login user async"+(ex!=null?ex.getMessage():""));
            // Any exception, including a network failure, becomes "0", which onPostExecute shows
            // in the failure toast.
            response="0";
        }
        return response;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        Log.i(context.getPackageName(),"post execute sending...");
        boolean ok =false;
        // Status 302 counts as success like 200 and 201. Status 400 only gets its own log line and
        // otherwise fails like any other code.
        if (s!= null && s.equals("201")){
            Log.d(context.getPackageName(), "Created");
            ok=true;
        }
        else if (s!= null && s.equals("200")){
            Log.d(context.getPackageName(), "OK");
            ok=true;
        }
        else if (s!= null && s.equals("302")){
            Log.d(context.getPackageName(), "Found");
            ok=true;
        }
        else if (s!= null && s.equals("400")){
            Log.d(context.getPackageName(), "Bad Request");
        }else Log.d(context.getPackageName(), "not good :/ "+s);
        if (ok){
            Intent intent = new Intent(context, StartPageActivity.class);
            context.startActivity(intent);
            // When the context is an Activity, it is finished after the new activity starts, so it
            // leaves the back stack. Any other context only starts the new activity.
            if (context instanceof Activity){
                ((Activity) context).finish();
            }
        } else Toast.makeText(context,"something wrong "+s,Toast.LENGTH_SHORT).show();
    }

    public StatusLine PostData(String path,String postData) throws Exception
    {
        // Each call builds its own client with default parameters and sets no explicit timeouts,
        // unlike the other requests here.
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpPost httpost = new HttpPost(path);
        // Encoding the entity as UTF-8 keeps non-ASCII names and addresses intact in the JSON
        // body.
        StringEntity se = new StringEntity(postData, "UTF-8");
        httpost.setEntity(se);
        // Set some headers to inform server about the type of the content
        httpost.setHeader("Accept", "application/json");
        httpost.setHeader("Content-type", "application/json");
        httpost.setHeader("Accept-Encoding", "gzip");
        httpost.setHeader("Cache-Control", "no-cache");

        HttpResponse response = httpclient.execute(httpost);
        return response.getStatusLine();
    }
}
