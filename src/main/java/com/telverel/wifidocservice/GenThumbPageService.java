package com.telverel.wifidocservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.telverel.wifidocutil.Page;
import com.telverel.wifidocutil.PicselJniWrapper;
import com.dradania.cassist.Global;

import java.io.File;
import java.util.Stack;

/**
 * Renders every page of the document at filePath as a thumbnail into Global.OfficeThumbFolder,
 * skipping files already there.
 */
public class GenThumbPageService extends Service
{
    public static Stack<Page> m_genPageStack = null;

    private int smallPageW                  = 130;
    private int smallPageH                  = 130;
    private int bigPageW                    = 0;
    private int bigPageH                    = 0;
    
    private int numPage                     = 0;
    private String filePath                 = "";

    GenPageThread genPage                   = null;    

    String TAG                              = "GenPageService";

    private PicselJniWrapper mPicselEngine  = null;  

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        Log.i("AWSENDER","==============GenThumbPageService===================");
        mPicselEngine   = new PicselJniWrapper();
    }

    @Override
    public void onDestroy()
    {
        // There is no join here; the thread finishes its current thumbnail and finalises the
        // engine itself.
        if(genPage != null)
        {
            genPage.stopGen();    
        }
        
        genPage = null;
    }
    
    @Override
    public void onStart(Intent intent, int startId) 
    {    
        if(intent != null)
        {
            bigPageW                    = intent.getIntExtra("bigPageW", 1024);
            bigPageH                    = intent.getIntExtra("bigPageH", 768);
            // Thumbnails default to 80x80 when the extras are missing. The 130 initialisers are
            // replaced on every start that has an intent.
            smallPageW                  = intent.getIntExtra("smallPageW", 80);
            smallPageH                  = intent.getIntExtra("smallPageH", 80);
            // This is null when the extra is absent.
            filePath                    = intent.getStringExtra("filePath");

            // Stop a running generator before starting a new one
            if(genPage != null)
            {
                genPage.stopGen();             

                try {
                    // The join means the old thread's picselFinalise has run before the new thread
                    // loads a document into the same engine.
                    genPage.join();
                } catch (InterruptedException e) {            
                    e.printStackTrace();
                }
            
                genPage = null;
            }
            
            if(genPage == null && intent != null)
            {                
                // The constructor loads the document on this calling thread and sets numPage
                // before run starts.
                genPage = new GenPageThread();
                genPage.start();                                  
            }
            
        }else
        {
            // A null intent leaves any running generator untouched.
            stopForeground(true);
        }
    }
            

    @Override
    public boolean onUnbind(Intent intent)
    {
        return super.onUnbind(intent);
    }
        
    protected String formatName(String fileName)
    {
        // Pads the index to four digits: "9" gives page-0009.jpg.
        int n = fileName.length();
        if(n == 1)
            fileName =  "page-000" + fileName + ".jpg";
        else if(n == 2)
            fileName =  "page-00" + fileName + ".jpg";
        else if (n == 3)
            fileName =  "page-0" + fileName + ".jpg";
        else
            fileName = "page-" + fileName + ".jpg";

        return fileName;
    }     
        
    
    //***************************GenPageThread*****************************//    
    public class GenPageThread extends Thread 
    {
        int type                    = 0;
        boolean wait                = false;
        volatile boolean stop       = false;
        
        int waitCounter             = 0;
        int notifyCounter           = 0;
        
        Page pageInstace             = null;
        
        GenPageThread()
        {
            stop            = false;
            numPage         = mPicselEngine.picselDocumentLoad(filePath, "/system/fonts/," + Global.OfficeFontFolder);
        }

        @Override
        public void run()
        {            
            int i = 0;                    
               
            for(i = 0; i<numPage; i++ )
            {
                // A stop is seen only between thumbnails.
                if(this.stop)
                {
                    Log.w("AWSENDER","GenPageThread Thumb stop");
                    break;
                }

                try {
                    String path = Global.OfficeThumbFolder;
                    String name = formatName("" + i);
                    path        = path + name; 
                    
                    File file = new File(path);
                    // Only render thumbnails that are not on disk yet
                    if(!file.exists())
                    {                  
                        // This uses the small size and the thumb folder. The existence check above
                        // looks in the same folder.
                        mPicselEngine.picselGenThumb(100, i, i, smallPageW, smallPageH, Global.OfficeThumbFolder, false);  
                    }
                } catch (Exception e)
                {    
                    // A failing thumbnail is logged, and the loop goes on to the next index.
                    Log.e(TAG,"GenPageService Exception "+e);
                }
            }

            // This runs after a full pass and after a stop.
            mPicselEngine.picselFinalise();
        }
        
        public void stopGen()
        {            
            this.stop = true;           
        }
    }

}
