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
 * Renders the pages at indices 1, 3, 5, ... of the document at filePath into
 * Global.OfficePlayFolder, skipping pages whose file is already there.
 */
public class GenEvenPageService extends Service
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
        Log.i("AWSENDER","==============GenEvenPageService===================");
        mPicselEngine   = new PicselJniWrapper();          
    }

    @Override
    public void onDestroy()
    {
        // There is no join here; the thread finishes its current page and finalises the engine
        // itself.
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
            // Missing extras fall back to 1024x768; the field initialisers are replaced on every
            // start that has an intent.
            bigPageW                    = intent.getIntExtra("bigPageW", 1024);
            bigPageH                    = intent.getIntExtra("bigPageH", 768);
            smallPageW                  = intent.getIntExtra("smallPageW", 80);
            smallPageH                  = intent.getIntExtra("smallPageH", 80);
            filePath                    = intent.getStringExtra("filePath");

            // numPage still holds the previous document's count here, or 0 on the first start,
            // because the new thread has not loaded yet.
            Log.i(TAG,"bigPageW = " + bigPageW + " bigPageH = " + bigPageH 
                                    + " smallPageW = " + smallPageW + " smallPageH = " + smallPageH 
                                    + " numPage =" + numPage + " filePath = " + filePath);                          
             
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
                // The constructor loads the document on this calling thread and sets numPage.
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
        // Pads the index to four digits: "3" gives page-0003.jpg and "105" gives page-0105.jpg.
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
               
            // Pages with odd indices (1, 3, 5, ...)
            for(i = 1; i < numPage; i=i+2)
            {
                // A stop is seen only between pages, never during a render.
                if(this.stop)
                {
                    Log.w("AWSENDER","GenPageThread Even stop");
                    break;
                }

                try {
                    String path = Global.OfficePlayFolder;
                    String name = formatName("" + i);
                    path        = path + name; 
                    
                    File file   = new File(path);                    
                    
                    // Only render pages that are not on disk yet
                    if(!file.exists())
                    {                  
                        // The first and last page arguments are both i, so each call renders a
                        // single page.
                        mPicselEngine.picselGenThumb(100, i, i, bigPageW, bigPageH, Global.OfficePlayFolder, false);
                    }

                } catch (Exception e)
                {    
                    // A failing page is logged, and the loop goes on to the next odd index.
                    Log.e(TAG,"GenPageService Exception "+e);
                }
            }

            // This runs after a full pass and after a stop, including when numPage is 1 or less
            // and no page is rendered.
            mPicselEngine.picselFinalise();
        }
        
        public void stopGen()
        {            
            this.stop = true;           
        }
    }

}
