package relentless.gj.gui.share;

import java.io.File;
import java.util.Vector;

import relentless.gj.util.Mp3FileUtils;

/**************************************************************************************************************
 * Thread to read MP3 ID3 tags from dir....
 */
class ID3TagReaderThread extends Thread{
	public ID3TagReaderThread(Share app,File dir,Vector id3tags,Vector mp3Files,Vector nonMp3s,Vector badMp3s){
		// init
		super("ID3TagReaderThread");
				
		this.app=app;
		this.dir=dir;
		
		// retain
		this.id3Tags=id3tags;		
		this.mp3Files=mp3Files;
		this.nonMp3s=nonMp3s;
		this.badlyNamedMp3s=badMp3s;
	}
	
	public void run(){		
		try{
			try{
				// short pause before reading
				Thread.sleep(5000);
							
				// read ID3 tags
				Mp3FileUtils.getMp3s(dir,null,true,id3Tags,mp3Files,nonMp3s,badlyNamedMp3s);			
				
				// set db
				newModel=new Mp3TableModel(id3Tags,mp3Files);				
			}
			finally{
				// call app to update UI
				if(newModel!=null)app.onImportSucceeded(newModel);
				else app.onImportFailed();
			}
		}
		catch(InterruptedException e){
			System.err.println("ID3TagReaderThread.run -- interrupted.");
		}
	}
	
	// get new db built from dir
	public final Mp3TableModel getNewModel(){
		return newModel;
	}
	
	private Share app=null;

	// import inputs and results
	private File dir=null;
	private Vector id3Tags=null;
	private Vector mp3Files=null;
	private Vector nonMp3s=null;
	private Vector badlyNamedMp3s=null;
			
	// finished db
	private Mp3TableModel newModel=null;
}
