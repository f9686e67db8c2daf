/*
 * Compares the local install tree with a text listing and builds the set of directory and file
 * differences. load hashes every local file under a fixed set of roots with MD5 and parses the
 * listing into remote directories and path-to-hash/size entries. It then matches the two by exact
 * path string and records the results in a new instance, which also carries the connection
 * settings from the same map. load returns null when nothing differs, and the helpers below only
 * read files and split text, keeping no state.
 */
package com.belnovio.cofac.config;

import com.belnovio.common.util.EncryptionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class PeriodoNominaService {
    
    final static Logger log = Logger.getLogger(PeriodoNominaService.class);

    /**
     * Copied as they are from the map in load, so any key missing from the map leaves the field
     * null.
     */
    String host, port, user, pass,httpHost;

    /**
     * Local directories that have no matching "d:" line in the listing.
     */
    List<String> deletedPaths=new ArrayList<>();
    /**
     * Despite the name, filled only with remote directories that were not found locally.
     */
    List<String> newFiles;
    /**
     * Local files whose hash differs from the listing, or which the listing lacks.
     */
    List<String> modifiedFiles;
    /**
     * Files whose remote copy is newer or exists only remotely; sizes and hashes are keyed by
     * these paths and hold the remote values.
     */
    List<String> modifiedPaths;
    Map<String,Integer> sizes;
    Map<String,String> hashes;

    /**
     * Only load creates instances, and every collection starts empty.
     */
    private PeriodoNominaService(String host, String port, String user, String pass, String httpHost){
        this.host=host;
        this.port=port;
        this.user=user;
        this.pass=pass;
        this.httpHost=httpHost;
        this.newFiles=new ArrayList<>();
        this.modifiedFiles=new ArrayList<>();
        this.modifiedPaths=new ArrayList<>();
        this.sizes=new HashMap<>();
        this.hashes=new HashMap<>();
    }

    public String host(){return host;}
    public String port(){return port;}
    public String user(){return user;}
    public String password(){return pass;}
    public String httpHost(){return httpHost;}

    /**
     * These return the live collections, which load fills through these same accessors.
     */
    public List<String> deletedPaths(){return deletedPaths;}
    public List<String> newFiles(){return newFiles;}
    public List<String> modifiedFiles(){return modifiedFiles;}
    public List<String> modifiedPaths(){return modifiedPaths;}
    public Map<String,Integer> sizes(){return sizes;}
    public Map<String,String> hashes(){return hashes;}


    public static PeriodoNominaService load(Map<String,String> map){
        String p=map.get("archivos");

        List<String> pathsPayroll=new ArrayList<>();
        Map<String,String> hashFiles=new HashMap<>();

        List<File> files=new ArrayList<>();
        // Roots are relative to the working directory, and their getPath strings become the keys,
        // so listing entries must use the same relative form and separators.
        files.add(new File("data\\global"));
        files.add(new File("lib"));
        files.add(new File("licencias"));
        files.add(new File("cofac.exe"));

        // data is recorded as a directory without being scanned, so it counts as deleted unless
        // the listing has "d:data".
        pathsPayroll.add("data");
        for(File f:files){
            scanFiles(pathsPayroll,hashFiles,f);
        }


        List<String> paths2=new ArrayList<>();
        Map<String,String> hashPayroll=new HashMap<>();
        Map<String,Integer> sizePayroll=new HashMap<>();

        // lines starting with "d:" are directories, the rest carry path:hash:size after a two-char prefix
        for(String s:splitLines(p)){
            if(s.isEmpty()){
                continue;
            }
            if(s.startsWith("d:")){
                paths2.add(s.substring(2));
                continue;
            }
            // Any two-character prefix is skipped; for example "f:lib/a.jar:abc:2048" yields path
            // lib/a.jar, hash abc and size 2048, while fewer than three fields or a non-numeric
            // size throws.
            String z=s.substring(2);
            String[] z2=z.split(":");
            hashPayroll.put(z2[0],z2[1]);
            sizePayroll.put(z2[0],Integer.parseInt(z2[2]));
        }

        PeriodoNominaService r=new PeriodoNominaService(map.get("host"),map.get("port"),map.get("user"),map.get("pass"),map.get("httpHost"));


        // iterate over a copy since entries are removed while looping
        for(String pathClient:hashFiles.keySet().stream().collect(Collectors.toList())){
            // Removing from hashPayroll as well leaves only remote-only entries for the loop that
            // follows.
            String m1=hashFiles.remove(pathClient);
            String m2=hashPayroll.remove(pathClient);

            if(m2!=null){
                if(!m2.equals(m1)){
                    r.modifiedFiles().add(pathClient);
                    r.modifiedPaths().add(pathClient);
                    r.sizes().put(pathClient,sizePayroll.get(pathClient));
                    r.hashes().put(pathClient,m2);
                }
                continue;
            }

            // A local file missing from the listing gets no size or hash entry.
            r.modifiedFiles().add(pathClient);

        }

        // Entries still left here exist only remotely.
        for(String s:hashPayroll.keySet()){
            r.modifiedPaths().add(s);
            r.sizes().put(s,sizePayroll.get(s));
            r.hashes().put(s,hashPayroll.get(s));
        }

        while(pathsPayroll.size()>0){
            String foco=pathsPayroll.remove(0);
            // Each local directory found in the listing is removed from paths2, so the leftovers
            // are the remote-only directories.
            if(paths2.remove(foco)){
                continue;
            }
            r.deletedPaths().add(foco);
        }

        for(String xy:paths2){
            r.newFiles().add(xy);
        }

        // Callers must treat null as "no differences".
        if(r.newFiles().size()<=0 && r.deletedPaths().size()<=0 && r.modifiedPaths().size()<=0 && r.modifiedFiles().size()<=0){
            return null;
        }

        return r;
    }


    /**
     * Walks depth-first, adding directories to paths and file hashes to hashFiles; a root that
     * does not exist is not a directory, so it reaches openFile and fails there.
     */
    private static void scanFiles(List<String> paths,Map<String,String> hashFiles,File f){
        String path=f.getPath();
        if(f.isDirectory()){
            paths.add(path);
            File[] files=f.listFiles();
            for(File f2:files){
                scanFiles(paths,hashFiles,f2);
            }
            return;
        }
        hashFiles.put(path,md5Of(f));
    }

    /**
     * The IOException is wrapped in an unchecked exception, so one unreadable file aborts the
     * whole of load.
     */
    private static String md5Of(File f){
        try {
            return EncryptionUtils.getMd5(readBytes(f));
        }catch(IOException e){
            throw new RuntimeException(e);
        }
    }


    private static byte[] readBytes(File file) throws IOException {
        InputStream in = null;
        try {
            in = openFile(file);
            // The expected size is taken from the file length before reading.
            return readFully(in, (int) file.length());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ioe) {
            }
        }
    }

    private static  FileInputStream openFile(File file) throws IOException {
        if (file.exists()) {
            if (file.isDirectory()) {
                throw new IOException("File '" + file + "' exists but is a directory");
            }
            if (file.canRead() == false) {
                throw new IOException("File '" + file + "' cannot be read");
            }
        } else {
            throw new FileNotFoundException("File '" + file + "' does not exist");
        }
        return new FileInputStream(file);
    }


    private static  byte[] readFully(InputStream input, int size) throws IOException {
        if (size < 0) {
            throw new IllegalArgumentException("Size must be equal or greater than zero: " + size);
        }
        if (size == 0) {
            return new byte[0];
        }
        byte[] data = new byte[size];
        int offset = 0;
        int readed;
        // read may return fewer bytes than asked: for size 10, reads of 6 and then 4 bring offset
        // to 10.
        while (offset < size
                && (readed = input.read(data, offset, size - offset)) != -1) {
            offset += readed;
        }

        // An early end of stream, for example a file that shrank after its length was taken,
        // leaves offset short and throws.
        if (offset != size) {
            throw new IOException("Unexpected readed size. current: " + offset
                    + ", excepted: " + size);
        }
        return data;
    }

    /**
     * Splits only on '\n' and trims each piece, which also drops '\r'; for "a\n\nb" this gives
     * "a", "" and "b", and a blank final piece is dropped.
     */
    private static List<String> splitLines(String p){
        List<String> r=new ArrayList<>();
        StringBuilder sb=new StringBuilder();
        for(char ch:p.toCharArray()){
            if(ch=='\n'){
                r.add(sb.toString().trim());
                sb=new StringBuilder();
                continue;
            }
            sb.append(ch);
        }
        if(sb.toString().trim().length()>0){
            r.add(sb.toString().trim());
        }
        return r;
    }

}
