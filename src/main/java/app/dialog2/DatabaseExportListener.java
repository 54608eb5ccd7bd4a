/*
 * Copies the app's SQLite database file into the public Downloads folder as "dreamepg.db" when the
 * debug dialog's button is clicked, then reports the result with a toast. The app's database
 * connection is closed before the copy. On success the copy is passed to the media scanner so it
 * is indexed like other media files.
 */
package app.dialog2;

import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import app.enigma2.AppSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public final class DatabaseExportListener
  implements View.OnClickListener
{
   public final DebugDialogFragment owner;

   public DatabaseExportListener( DebugDialogFragment o )
   {
      owner = o;
   }

   @Override
   public final void onClick( View v )
   {
      DebugDialogFragment dialog = owner;
      if( Build.VERSION.SDK_INT >= 23 )
      {
         // Permission is requested on API 23 and later, but the copy goes ahead in the same call
         // without waiting for the answer.
         AppSettings.getInstanceWithContext( dialog.getHostActivity() ).requestStoragePermission( dialog.getHostActivity() );
      }
      AppSettings.getInstanceWithContext( dialog.getHostActivity() ).database.close();

      File target = new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS ), "dreamepg.db" );
      // Built from the package name, pointing at the default databases directory under the app's
      // data folder.
      File source = new File( new StringBuilder( "/data/data/" ).append( dialog.getHostActivity().getPackageName() )
            .append( "/databases/database.db" ).toString() );

      if( !source.exists() )
      {
         try
         {
            Toast.makeText( dialog.getHostActivity(), "Database doesn't exists", Toast.LENGTH_SHORT ).show();
         }
         catch( Exception e )
         {
         }
      }
      else
      {
         try
         {
            FileChannel in = new FileInputStream( source ).getChannel();
            FileChannel out = new FileOutputStream( target ).getChannel();
            // Transfers the whole file from position 0 in one call; an existing target of the same
            // name is overwritten because FileOutputStream truncates it.
            out.transferFrom( in, 0L, in.size() );
            in.close();
            out.close();
            MediaScannerConnection.scanFile( dialog.getHostActivity(), new String[]{ target.toString() }, null, null );
            Toast.makeText( dialog.getHostActivity(), "Database successfully copied to external storage", Toast.LENGTH_SHORT ).show();
         }
         catch( Exception e )
         {
            try
            {
               // Any failure while opening, copying or scanning ends up here and is shown with the
               // exception text appended.
               Toast.makeText( dialog.getHostActivity(), "Got exception" + e, Toast.LENGTH_SHORT ).show();
            }
            catch( Exception e2 )
            {
            }
         }
      }
   }
}
