/*
 * A bound service downloads a book's parts over HTTP(S), resumes partial files, checks each part,
 * then unzips and marks the book downloaded. Clients call download_Interface through the binder,
 * and download_book starts a single worker thread that walks the book's part rows in the database.
 * download_file_show_progress fetches one part into a temporary file. It reports progress and
 * status codes to the static Book listener through updateBOOKUI. The volatile stop flag is shared
 * between binder calls and the worker, and every database access is wrapped in its own
 * open_db/close_db pair.
 */
package eu.jallara.eegguide;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.NumberFormat;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

@SuppressLint("DefaultLocale")
	public class SDownloadBook extends Service {  
		/**
		 * Tag used by most of the debug logging, though several error logs pass the class name
		 * literally.
		 */
		public final String LOG_TAG = "SDownloadBook";
		/**
		 * Replaced by a fresh adapter on every open_db call, so each use must follow open_db and
		 * be followed by close_db.
		 */
		public DbAdapter mDbHelper;
		/**
		 * At most one worker is kept; download_book waits for a live one before replacing this
		 * reference.
		 */
		public Thread download_thread = null;
		/**
		 * Set by stop_download_Interface and by download_book, polled by the worker before each
		 * read, and cleared once a stop has been handled.
		 */
		public volatile boolean bool_stop_download = false;
		/**
		 * Running byte count for the whole book, reset at the start of each worker and raised by
		 * resumed offsets and received chunks.
		 */
		public long long_already_downloaded_bytes = 0;
        /**
         * Denominator of the progress percentage: the book's total size minus parts already marked
         * downloaded, so progress covers only the remaining work.
         */
        private long long_all_book_size = 0;
        /**
         * download_book reassigns this from getBaseContext before each worker starts, and
         * UtilsCstatus instances are built from it.
         */
        public Context this_base_context;
        /**
         * Set by download_file_show_progress when the response names the fake archive, and read by
         * the worker loop right after that call returns.
         */
        boolean bool_fake_book = false;
        public SDownloadBook() {
		    this_base_context = this.getBaseContext();
        }
        
		// delegates to the platform's default hostname check
		final static HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
		    @Override
		    public boolean verify(String hostname, SSLSession session) {
		      return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		    }
		};
		
		  /**
		   * Binder exposed to clients; each method only forwards to this service's state or to
		   * download_book.
		   */
		  private final DSInterface.Stub mBinder = new DSInterface.Stub() {
			    @Override
			    public void download_Interface(String str_book_name, int book_position, int book_id) {
			      download_book(str_book_name, book_position, book_id);
			    }
			    @Override
			    public void stop_download_Interface() {
					// Only raises the flag; the worker notices it before its next read and returns
					// 10007.
					bool_stop_download = true;
			    }
			    @Override
			    public boolean download_thread_is_working_Interface() {
					
					if((download_thread != null)&&(download_thread.isAlive())) {
						return true;
					} else {
						return false;
					}
			    }
			  };
			  
		@Override
		public IBinder onBind(Intent intent) {			
			return mBinder;
		}
		
		@Override
		public void onCreate() {
			Log.d(LOG_TAG, "onCreate Method");
			super.onCreate();
		}
		
		/**
		 * If a worker is alive, the stop flag is raised and the state is polled every 500 ms for
		 * up to 21 tries, about 10.5 s. If the worker is still alive after that, the call returns
		 * without starting anything. Otherwise a new worker downloads parts until none remain, a
		 * stop occurs, or an error occurs. If every part passed, the worker then unzips the
		 * archives.
		 */
		void download_book(String str_book_name,int book_position, int book_id) {
			Log.d(LOG_TAG, "Interface CALL: download");
			final String str_final_book_name = str_book_name;
			final int int_final_id = book_id;
			final int int_final_position = book_position;
			Log.d(LOG_TAG, "Download Book: "+str_book_name+" id: "+book_id);
			if((download_thread != null)&&(download_thread.isAlive())) { //if there is download thread, stop thread
				bool_stop_download=true;
				int int_avoid_infinite = 0;
				// Re-raising the flag on each pass covers a worker that cleared it while handling
				// an earlier stop.
				while((download_thread.isAlive())) {
					bool_stop_download=true;
					try {Thread.sleep(500);} catch (InterruptedException e) { e.printStackTrace(); }
					int_avoid_infinite++;
					if(int_avoid_infinite>20) {
						break;
					}
				}
				if(download_thread.isAlive()) {
					Log.d(LOG_TAG, "Download Book: "+str_book_name+" id: "+book_id+" thread running AFTER WAIT BUT STILL ALIVE so return");
					return;
				} else {
					Log.d(LOG_TAG, "Download Book: "+str_book_name+" id: "+book_id+" thread running AFTER WAIT & OK");
				}
			}
			// Cleared before the new worker starts so a stop aimed at the old worker does not end
			// this one at once.
			bool_stop_download=false;
			this_base_context = this.getBaseContext();
			download_thread = new Thread(new Runnable() { @Override public void run() { try {
                long_already_downloaded_bytes = 0;
				String str_url="";
				String str_book_name="";
				String str_book_part_signature="";
				int int_book_part_id = 0;
				String str_part_name ="";
				long long_part_size = 0;
				boolean bool_next_record_found = true;
				boolean is_all_downloaded=true;
				int avoid_infinite = 0;
				open_db();
				Cursor book_record = mDbHelper.fetchBookId(int_final_id);
				if (book_record.moveToNext()) {
                    long_all_book_size=book_record.getLong(book_record.getColumnIndexOrThrow("book_size"));
					str_book_name = book_record.getString(book_record.getColumnIndexOrThrow("book_name"));	
				}
				book_record.close();
				close_db();
                // Example: a 100,000,000-byte book with 40,000,000 bytes of parts already
                // downloaded gives a denominator of 60,000,000.
                long_all_book_size=long_all_book_size-GetAlreadyDownloadedPartSizes(str_book_name, int_final_id);

				Log.d(LOG_TAG, "Download Book START THREAD: id: "+int_final_id);
				// Each pass re-queries and uses only the first row from fetchBookParts, so the
				// loop advances only when that row changes; the counter caps it at 1001 passes.
				while((bool_next_record_found==true)&&(avoid_infinite<=1000)) {
					bool_next_record_found=true;
					avoid_infinite++;
					open_db();
					Log.d(LOG_TAG, "OK HERE");
					UtilsCstatus obj_cstatus = new UtilsCstatus(mDbHelper,this_base_context);
					Log.d(LOG_TAG, "OK HERE: "+obj_cstatus.BOOKS_FOLDER);

					Cursor book_record2 = mDbHelper.fetchBookParts(str_final_book_name);
					// An empty result is the normal end and leaves is_all_downloaded as it stands.
					if (book_record2.moveToNext()==false) { //exit if no more next records
						book_record2.close();
						close_db();
						break;
					}
					Log.d(LOG_TAG, "BOOK OK3");
					Log.d(LOG_TAG, "Download Book PART: "+str_url);
					int_book_part_id = book_record2.getInt(book_record2.getColumnIndexOrThrow("id"));
					str_book_part_signature = book_record2.getString(book_record2.getColumnIndexOrThrow("book_new_signature"));
					str_book_name = book_record2.getString(book_record2.getColumnIndexOrThrow("book_name"));	
					str_part_name = book_record2.getString(book_record2.getColumnIndexOrThrow("book_part_name"));
					long_part_size = book_record2.getLong(book_record2.getColumnIndexOrThrow("book_size"));
					str_url = book_record2.getString(book_record2.getColumnIndexOrThrow("book_url"));
					// The temp name joins the book name and the URL's base name so parts of
					// different books do not share a temp file; the final file goes into a
					// per-book folder.
					String str_file_name_tmp = obj_cstatus.BOOKS_FOLDER_TMP+"/"+str_book_name+"_"+obj_cstatus.basename(str_url);
					String str_book_folder = obj_cstatus.BOOKS_FOLDER+"/"+str_book_name;
					obj_cstatus.create_folder_if_not_exists(str_book_folder);
					String str_file_name = str_book_folder+"/"+obj_cstatus.basename(str_url);
					book_record2.close();
					close_db();
					bool_fake_book=false;
					// A row with an empty URL downloads nothing in that pass.
					if (str_url.compareTo("")!=0) {
						int int_download_status = download_file_show_progress(str_url, str_file_name_tmp, str_file_name, str_part_name, long_part_size, str_book_part_signature, int_final_id, int_final_position);
						// A stop, whether reported by the status or seen on the flag, ends the
						// whole book; the flag is cleared here so the next download_book is not
						// stopped at once.
						if ((int_download_status==10007)||(bool_stop_download)) {
							bool_stop_download=false;
							is_all_downloaded = false;
                            updateBOOKUI(10009, 0, "", int_final_id, int_final_position);
                            break;
						}
						// HTTP and write failures (10006) and unexpected exceptions (10003) end
						// the book; only 10003 gets its own report before the common 10009.
						if ((int_download_status==10006)||(int_download_status==10003)) {
							is_all_downloaded = false;
                            if(int_download_status==10003) {
                                updateBOOKUI(10003, 0, "", int_final_id, int_final_position);
                            }
                            updateBOOKUI(10009, 0, "", int_final_id, int_final_position);
                            break;
						}
						if (int_download_status==10008) {
							int int_check_status = 0;
							// The fake archive skips the size and signature check, is counted as
							// passing, and resets the saved reading page to "0".
							if(bool_fake_book) {
								int_check_status = 10019;
								open_db();//FOR FAKE BOOK BEGIN FROM 1st PAGE
								mDbHelper.save_readed_page(str_book_name,"","0");
								close_db();
							} else {
								int_check_status = obj_cstatus.check_if_downloaded_file_is_ok_on_size_and_signature(str_file_name, long_part_size, str_book_part_signature);
							}
							
							open_db();
							Log.d(LOG_TAG, "update_book_part_downloaded, download_status: "+int_download_status+" check status: "+int_check_status+" Book: "+str_book_name+" All downloaded: "+is_all_downloaded);
							// Only a passing part is marked "3_downloaded" with its signature; a
							// failing part gets a new timestamp and its file is deleted, so it
							// must be fetched again.
							if (int_check_status==10019) {
								mDbHelper.update_book_part_downloaded(int_book_part_id, "3_downloaded", str_book_part_signature);
							} else {
								is_all_downloaded = false;
								mDbHelper.update_book_part_just_timestamp(int_book_part_id);
								obj_cstatus.delete_file(str_file_name);
							}
							close_db();
						} else {
							is_all_downloaded = false;
						}
						// One-second pause between parts.
						try {Thread.sleep(1000);} catch (InterruptedException e) { e.printStackTrace(); }
							
					}
				}
				// Every zip in the book folder is unpacked and deleted; an archive that fails to
				// unpack is kept and clears the flag, so the book is not marked downloaded.
				if (is_all_downloaded) {//unzip if downloaded
					UtilsCstatus obj_cstatus = new UtilsCstatus(this_base_context);
					try {
						updateBOOKUI(10010, 0, "", int_final_id, int_final_position);
						String str_book_folder = obj_cstatus.BOOKS_FOLDER+"/"+str_book_name;
						File f = new File(str_book_folder);
						File[] files = f.listFiles();
						for (int i = 0; i < files.length; i++) {
							File inFile = files[i];
							if (inFile.getName().endsWith(".zip")) {			
								try { 
					    			obj_cstatus.unzip_file(inFile.getPath());
					    			inFile.delete();
					    			} catch (Exception e) {
					    				Log.e("SDownloadBook", "Error unzip: "+e.getMessage());
					    				is_all_downloaded = false; // the archive stays for the next try
					    			}
							}   
						}						
					} catch (Exception e) {
						Log.e("SDownloadBook", "Error on unzip: "+e.getMessage());
					}
							
					if (is_all_downloaded) {
						open_db();
						mDbHelper.update_book_downloaded(str_book_name);
						close_db();
					}
					//after all downloads and unzip update UI
					updateBOOKUI(10009, 0, str_book_name, int_final_id, int_final_position);
				}
			  } catch (Exception ex) {
				  Log.e("SDownloadBook", "CATCH ERROR1: "+ex.getMessage());
			  }
			}});
			download_thread.start();
		}

		/**
		 * Sums book_size over the rows from fetchBookPartsDownloaded for this book name; book_id
		 * is not used, and the sum is kept in an int.
		 */
		int GetAlreadyDownloadedPartSizes(String str_final_book_name, long book_id) {
            int int_already_downloaded_sizes = 0;
            open_db();
            Cursor book_record = mDbHelper.fetchBookPartsDownloaded(str_final_book_name);
            while (book_record.moveToNext()) {
                int_already_downloaded_sizes += book_record.getInt(book_record.getColumnIndexOrThrow("book_size"));
            }
            book_record.close();
            close_db();
            return int_already_downloaded_sizes;
        }

		
				
		@SuppressLint("DefaultLocale")
		private int download_file_show_progress(String str_url, String str_file_name_tmp, String str_file_name, String str_book_part_name, long file_size, String str_current_signature, int int_book_id, int int_final_position) {
			String str_username="";
			String str_password="";
			try {
				open_db();
				// Credentials come from user row 1; if the read fails, empty strings are posted.
				Cursor record = mDbHelper.fetchUser(1L);
				if (record.getCount()>0) {
					str_username = record.getString(record.getColumnIndexOrThrow("username"));
					str_password = record.getString(record.getColumnIndexOrThrow("password"));
				}
				record.close();
				close_db();
			} catch (Exception e) {
				Log.e("SDownloadBook", "ERROR ON: fetchUser"+e.getMessage());
			} 
			UtilsCstatus obj_cstatus = new UtilsCstatus(mDbHelper,this_base_context);
			try {				
			    String data="";
			    HttpURLConnection urlconnection = null; 
				Log.d(LOG_TAG, "Get URL0: "+str_url);
				URL url = new URL(str_url); 
				Log.d(LOG_TAG, "Get URL1: "+str_url);
				HttpsURLConnection httpsurlconnection = null;
				RandomAccessFile outputStream= null;
				// This is static and affects every HttpURLConnection in the process; here it lets
				// the code read the 3xx status and Location header itself.
				HttpURLConnection.setFollowRedirects(false);
				String str_protocol = url.getProtocol().toLowerCase();
				if (str_protocol.equals("https")) {
				  httpsurlconnection = (HttpsURLConnection) url.openConnection();
				  httpsurlconnection.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
				  urlconnection=httpsurlconnection;
				} else {
				  urlconnection = (HttpURLConnection) url.openConnection();
				}
				
				try {
					TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
					String str_device_name = Build.MODEL; 
					String str_device_type = Build.DEVICE; 
					String str_device_app_id = null;
					try {
						// Each identifier is tried in turn, and the next is used only when the
						// previous one is null.
						str_device_app_id = tm.getDeviceId(); 
						if (str_device_app_id == null)  
						    str_device_app_id = tm.getLine1Number();
						if (str_device_app_id == null)  
								str_device_app_id = tm.getDeviceSoftwareVersion();
					} catch (SecurityException e) { // newer Androids refuse the identifiers
						Log.e("SDownloadBook", "Device id: "+e.getMessage());
					}
					if (str_device_app_id == null)  
					    	str_device_app_id = "00000000"; 
					
					final int apiVersion = android.os.Build.VERSION.SDK_INT;
			        String accountName = "";
			        if(apiVersion >= android.os.Build.VERSION_CODES.ECLAIR){
			            try {
			                accountName = getEmail(this);
			            }
			            catch ( VerifyError e){}
			            catch ( Exception e){}
			        }
			        if(accountName==null)
			        	accountName="";

			         	data = URLEncoder.encode("username", "UTF-8") + "=" 
						+ URLEncoder.encode(str_username, "UTF-8");
				     
				        data += "&" + URLEncoder.encode("password", "UTF-8") + "=" 
						+ URLEncoder.encode(str_password, "UTF-8");
				        data += "&" +URLEncoder.encode("device_user", "UTF-8") + "=" 
						+ URLEncoder.encode(accountName, "UTF-8");
				        data += "&" +URLEncoder.encode("device_name", "UTF-8") + "=" 
						+ URLEncoder.encode(str_device_name, "UTF-8");
				        data += "&" +URLEncoder.encode("device_type", "UTF-8") + "=" 
						+ URLEncoder.encode(str_device_type, "UTF-8");
				        data += "&" +URLEncoder.encode("device_app_id", "UTF-8") + "=" 
						+ URLEncoder.encode(str_device_app_id, "UTF-8");
				        data += "&" + URLEncoder.encode("use_redirect", "UTF-8") + "=y";
				        data += "&" + URLEncoder.encode("platform", "UTF-8") + "=Android";
				        // Enabling output turns the request into a POST whose body is the encoded
				        // data string.
				        urlconnection.setDoOutput(true);
					         //Get OutputStreamWriter from URLConnection
				         OutputStreamWriter wr = new OutputStreamWriter(urlconnection.getOutputStream());
				         wr.write(data);
				         wr.flush(); 
						Log.d(LOG_TAG, "Append data1");
				} catch (Exception e) {
					Log.e("SDownloadBook", "Append data ERROR: "+e.getMessage());
				}

				urlconnection.setConnectTimeout(30000);
				urlconnection.setReadTimeout(20000);
				urlconnection.getURL();
				int int_response_code=0;
				try {
					// Reading the status sends the request, so this connection can no longer take
					// request headers.
					int_response_code = urlconnection.getResponseCode();
					String str_content_disposition = urlconnection.getHeaderField("Content-Disposition");
					if(str_content_disposition!=null && str_content_disposition.contains("fake_book.zip")) {
						bool_fake_book=true;
					} else if (int_response_code/3==100) {
						String str_location_url = urlconnection.getHeaderField("Location");
						Log.d("SDownloadBook", "Get URL2: "+str_location_url);
						urlconnection.disconnect();
						URL location_url = new URL(str_location_url);	
						urlconnection = null; 
						String str_location_protocol = location_url.getProtocol().toLowerCase();
						if (str_location_protocol.equals("https")) { 
						  httpsurlconnection = (HttpsURLConnection) location_url.openConnection();
						  httpsurlconnection.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
						  urlconnection=httpsurlconnection;
						} else {
						  urlconnection = (HttpURLConnection) location_url.openConnection();
						}
						urlconnection.setConnectTimeout(30000);
						urlconnection.setReadTimeout(20000);						

						urlconnection.getURL();
					}
				} catch (Exception eee) {
					Log.e("SDownloadBook", "RANGE: status:"+int_response_code+" "+eee.getMessage());
				}
				long long_file_length_already_downloaded = 0;
				long long_half_mega = 512 * 1000;
				File f_src = null; 
				File f_dst = null;
				if (obj_cstatus.file_exists(str_file_name_tmp)) {
					f_src = new File(str_file_name_tmp);
					long_file_length_already_downloaded = f_src.length();//set that file sized already downloaded
					// Example: a 10,000,000-byte part with 9,600,000 bytes on disk leaves 400,000,
					// below 512,000, so the temp file is deleted and the part restarts. A temp
					// file longer than the part gives a negative difference and restarts too.
					if ((file_size-long_file_length_already_downloaded)<long_half_mega) {
						long_file_length_already_downloaded = 0; //if less than half megabyte remaining, download full book
						obj_cstatus.delete_file(str_file_name_tmp);
					}
				}
				String str_file_length_already_downloaded = long_file_length_already_downloaded + "";
				String str_bytes_range = "bytes=" + str_file_length_already_downloaded + "-";
				if (long_file_length_already_downloaded>0) {
					Log.d("SDownloadBook", "Get URL USE FILE RANGE1: "+str_bytes_range);
					try {
						// The direct connection has already been sent, so only the redirect
						// connection can actually resume; otherwise the catch below restarts from
						// zero.
						urlconnection.setRequestProperty("Range", str_bytes_range);
					} catch (Exception e) {
						// a direct answer's request has gone without Range: it holds the whole file
						Log.e("SDownloadBook", "Error: "+e.getMessage());
						long_file_length_already_downloaded = 0;
						obj_cstatus.delete_file(str_file_name_tmp);
					}
				}
				
				int_response_code = urlconnection.getResponseCode();
				int contentLength = urlconnection.getContentLength();
				urlconnection.connect();
				// A length of -1 (unknown) or 0 discards the temp file and starts from offset 0.
				if (contentLength<1) {
					long_file_length_already_downloaded=0;
					obj_cstatus.delete_file(str_file_name_tmp);
				}
				Log.d("SDownloadBook", "Get URL, int_response_code: "+int_response_code+" contentLength: "+contentLength);

				// Both 200 and 206 pass this test.
				if ((int_response_code/100)!=2) {//if NOT 2xx
					return 10006;
				}
				//SAVE DOWNLOADED BYTE ARRAYS TO FILE				
				try {
		f_src = new File(str_file_name_tmp);
		outputStream = new RandomAccessFile(f_src, "rw");
		// Seeking to the kept length makes new bytes follow the resumed prefix; with offset 0 the
		// write starts at the beginning of the file.
		outputStream.seek(long_file_length_already_downloaded); 
		Log.d("SDownloadBook", "USE FILE RANGE: seek to: "+long_file_length_already_downloaded);
                    } catch (Exception e5) {
		        Log.e("SDownloadBook", "download_file_show_progress: "+e5.getMessage());
                    }
				InputStream inputStream = urlconnection.getInputStream();
				long long_now_time;
				long long_prev_time = 0;
				// Resumed bytes count toward the book's progress as if they had been received in
				// this run.
				long_already_downloaded_bytes+=long_file_length_already_downloaded;
				while(true) {
                    // The flag is checked before each read, so a stop takes effect within one read
                    // or its 20-second read timeout.
                    if (bool_stop_download){
                        inputStream.close();
                        if (outputStream!= null)
                            try {
                                outputStream.close();
                            } catch (Exception e) {
                                Log.e("SDownloadBook", "Error: " + e.getMessage());
                            }
                        return 10007;
                    }
                    byte[] receivedData = new byte[65240];
					int receivedDataSize = inputStream.read(receivedData);
				// At end of stream both streams are closed, then the temp file is renamed to the
				// final name, which the caller checks.
				if (receivedDataSize ==-1) {
					if(inputStream!=null) {
						try {
							inputStream.close();
						} catch (Exception e) {
							Log.e("SDownloadBook", "download_file_show_progress 1: "+e.getMessage());
						}
					}
          // close file
          if (outputStream != null) {
              try {
                  outputStream.close();
              } catch (Exception e3) {
                  Log.e("SDownloadBook", "download_file_show_progress 2: " + e3.getMessage());
              }
              f_dst = new File(str_file_name);
              f_src.renameTo(f_dst);
              return 10008;
          }
					break;
					} else {
						long_already_downloaded_bytes+=receivedDataSize;
					}
					long_now_time = System.currentTimeMillis();
					// Progress is reported at most once per second; because long_prev_time starts
					// at 0, the first chunk reports at once.
					if (long_now_time-long_prev_time >= 1000) {
						long_prev_time = 	long_now_time;   
						NumberFormat nf = NumberFormat.getInstance();
						nf.setMinimumFractionDigits(2);
						nf.setMaximumFractionDigits(2);
						double double_percent_already_downloaded=0;
                        if(long_all_book_size>0){
                            // Example: 30,000,000 of 120,000,000 bytes gives 25.00 %. A value
                            // above 100 is shown as 99, and with no known size it stays 0.
                            double_percent_already_downloaded = ((double) (long_already_downloaded_bytes) / (double) (long_all_book_size)) * 100;
                            if (double_percent_already_downloaded > 100) {
                                double_percent_already_downloaded=99;
                            }
                        }
                        long long_percent_already_downloaded = (long) double_percent_already_downloaded;
						String str_already_downloaded = nf.format(double_percent_already_downloaded)+" %";
						
						
						// Only whole-percent values that are multiples of 10 are logged, and then
						// only when a report happens to land on them.
						if (long_percent_already_downloaded%10==0) {
							Log.d("SDownloadBook", "Progress: "+str_already_downloaded);
						}
						// This listener call runs on the download worker, not on the main thread.
						updateBOOKUI(10030, long_percent_already_downloaded, str_already_downloaded, int_book_id, int_final_position);
					}
					try {
		      // A write failure closes the input and returns 10006 without removing the partial
		      // temp file, so a later call may resume from it.
		      outputStream.write(receivedData, 0, receivedDataSize);
                    } catch (Exception e4) {
                        inputStream.close();
                        return 10006;
                    }
				}
              } catch (Exception e4) {
            Log.e("SDownloadBook", "download_file_show_progress 3: "+e4.getMessage());
            return 10003;
               }
			return 10008;
		}
		/**
		 * Returns the name of the first account of type "com.google", or null when there is none;
		 * the caller turns null into an empty string.
		 */
		static String getEmail(Context context){
		    AccountManager accountManager = AccountManager.get(context); 
		    Account account = getAccount(accountManager);

		    if (account == null) {
		      return null;
		    } else {
		      return account.name;
		    }
		}

		private static Account getAccount(AccountManager accountManager) {
		    Account[] accounts = accountManager.getAccountsByType("com.google");
		    Account account;
		    if (accounts.length > 0) {
		      account = accounts[0];
		    } else {
		      account = null;
		    }
		    return account;
		}

		
		/**
		 * Each call builds a new adapter on this service's context and opens it, replacing the
		 * shared field.
		 */
		public void open_db() {		
			mDbHelper = new DbAdapter(this);
			mDbHelper.open();
		}
		/**
		 * Errors on close are logged only, so a failed close never stops the download.
		 */
		public void close_db() {
			try {
				mDbHelper.close();
			} catch (Exception e) {
				Log.e("SDownloadBook", "ERROR close DB: "+e.getMessage());
			}			
		}
		/**
		 * One listener is shared by the whole process; setting it replaces any earlier one, and
		 * null disables reporting.
		 */
		static public Book UI_UPDATE_BOOK = null;
		public static void setUpdateListenerDownload(Book book_class) {
			UI_UPDATE_BOOK = book_class;
		}
		/**
		 * Forwards a status, an integer percent and a display string to the listener. Any
		 * exception the listener throws is logged, so UI errors cannot end the download worker.
		 */
		private void updateBOOKUI(int int_status, long long_progress, String str_progress, int int_book_id, int int_final_position){
			try {
				if(UI_UPDATE_BOOK != null) {
					UI_UPDATE_BOOK.updateUI(int_status, long_progress, str_progress, int_book_id, int_final_position);
				}
				
			} catch (Exception e) {
			    Log.e("SDownloadBook", "Error: "+e.getMessage());
			}
		}
	}
