package it.quatalio.vegapp.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Paths are built as _filePath + _fileName, so _filePath must end with a separator, as
 * Constants.ROOT_FOLDER and LOG_FOLDER do.
 */
public class FileManager {

    /**
     * Metodo per verificare se la scheda sd è montata in sola lettura
     * @return true o false
     */
    private static boolean isSdCardReadOnly() {

        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());

    }

    /**
     * Metodo per verificare se la scheda sd è disponibile
     * @return true o false
     */
    private static boolean isSdCardAvailable() {

        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

    }

    /**
     * Metodo usato per scrivere un file
     * @param _filePath il path del file, se non esiste lo creiamo
     * @param _fileName nome del file
     * @param _content testo da scrivere nel file, sostituisce il contenuto presente
     */
    public static void writeFile(String _filePath, String _fileName, String _content) {

        try {

            // When storage is not mounted writable, the write is skipped with no error. Other
            // failures are only logged.
            if (isSdCardAvailable() && !isSdCardReadOnly()) {


                File _filePath_file = new File(_filePath);
                // The result is ignored. Missing parent folders are created, and an existing
                // folder is left as is.
                _filePath_file.mkdirs();
                File _file = new File(_filePath + _fileName);

                // FileOutputStream truncates an existing file, so the content is replaced rather
                // than appended. Uses the platform default charset.
                try (OutputStreamWriter _outputStreamWriter = new OutputStreamWriter(new FileOutputStream(_file))) {
                    _outputStreamWriter.write(_content);
                }

            }

        } catch (Exception _e) {
            Log.e("FileManager", "writeFile: \n" + _e.getMessage());
        }

    }

    /**
     * Metodo che legge un file passato dal path lo scorre e ritorna una stringa
     * @param _filePath path del file
     * @param _fileName nome del file
     */
    public static String readFile(String _filePath, String _fileName) {

        // Returns "" when storage is unavailable, the file is missing or reading fails. Callers
        // cannot tell these from an empty file.
        String _ret = "";

        try {

            if (isSdCardAvailable()) {

                File _filePath_file = new File(_filePath);
                // Reading also creates the folder if it is missing.
                _filePath_file.mkdirs();
                File file = new File(_filePath + _fileName);

                InputStream _inputStream = new FileInputStream(file);

                try (BufferedReader _bufferedReader = new BufferedReader(new InputStreamReader(_inputStream))) {
                    String _receiveString;

                    while ((_receiveString = _bufferedReader.readLine()) != null) {
                        // Every line, including the last, gets "\n" appended, and "\r\n" line
                        // endings become "\n". For example, "a\r\nb" is read as "a\nb\n".
                        _ret = _ret + _receiveString + "\n";
                    }
                }

            }

        } catch (Exception _e) {
            Log.e("FileManager", "readFile: \n" + _e.getMessage());
        }

        // saveTextToSD prepends new text to this result, so the newest entries come first in the
        // file.
        return _ret;

    }


    /**
     * Metodo per salvare un testo nella scheda SD sotto forma di file
     * @param _filePath path del file
     * @param _fileName nome del file
     * @param _content stringa testo da salvare sulla SD
     */
    public static void saveTextToSD(String _filePath, String _fileName, String _content) {

        //leggo il contenuto del file per aggiungere il nuovo testo in testa
        String _actualValue = readFile(_filePath, _fileName);
        //scrivo la stringa seguita dal contenuto presente
        writeFile(_filePath, _fileName, _content + _actualValue);


    }

    /**
     * Salvataggio degli errori in un file, la voce più recente in testa
     * @param _fileName nome del file
     * @param _event eccezione
     * @param _url url
     */
    public static void saveErrorLogToSD(String _fileName, Exception _event, String _url){

        saveErrorEntryToSD(_fileName, _event, _url);

    }

    /**
     * Salvataggio di un'eccezione in un file, la voce più recente in testa
     * @param _fileName nome del file
     * @param _exception eccezione
     * @param _context contesto in cui si trova l'activity
     */
    public static void saveErrorLogToSD(String _fileName, Exception _exception, Context _context) {

        saveErrorEntryToSD(_fileName, _exception, _context.getClass().getName());

    }

    /**
     * Salvataggio di un errore in un file, la voce più recente in testa
     * @param _fileName nome del file
     * @param _throwable errore
     * @param _context contesto in cui si trova l'activity
     */
    public static void saveErrorLogToSD(String _fileName, Throwable _throwable, Context _context) {

        saveErrorEntryToSD(_fileName, _throwable, _context.getClass().getName());

    }

    /**
     * Scrive in testa al file di log in LOG_FOLDER quando è successo, dove e l'errore
     */
    private static void saveErrorEntryToSD(String _fileName, Throwable _throwable, String _where) {

        saveTextToSD(Constants.LOG_FOLDER, _fileName, Functions.getDateString(Constants.DATE_FORMAT_YYYY_MMM_DD_HH_MM) + " " + _where + "\n" + Log.getStackTraceString(_throwable) + "\n");

    }
}
