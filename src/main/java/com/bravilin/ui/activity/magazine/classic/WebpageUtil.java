/*
 * Fills HTML templates to produce magazine web pages on disk. A constructor reads one template,
 * from a raw resource or a file, as UTF-8 and splits it on five-asterisk markers into sources.
 * Each build method joins these pieces with the escaped title and nickname, the date, the avatar
 * and item data, writes the page and returns a short summary text. When the page's file name
 * contains "magazine", its folder is also zipped. The pieces are indexed directly: createHtml
 * reads sources[0] to sources[11], and createFlipBook and general read sources[0] to sources[10].
 * I/O exceptions are rethrown unchecked through sneakyThrow.
 */
package com.bravilin.ui.activity.magazine.classic;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.lz.R;
import com.lz.imageview.ImageUtils2;
import com.bravilin.network.HttpUtil;
import com.bravilin.util.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 根据模板生成杂志网页
 */
public class WebpageUtil {

    /**
     * createHtml uses these fragments: sLabel1/eLabel1 wrap a paragraph, sLabel2/eLabel2 wrap an
     * img src, and sLabel3/eLabel3 wrap a styled text paragraph.
     */
    String sLabel1 = "<p>";
    String eLabel1 = "</p>\n";
    String sLabel2 = "<img src=\"";
    String eLabel2 = "\"/>";
    String sLabel3 = "<p><span style=\"font-size: 12pt; font-family: 微软雅黑, sans-serif;\">";
    String eLabel3 = "</span></p>\n";
    String sScript1 = "<script id=\"txt-desc\" type=\"txt/text\">";
    String sScript2 = "<script id=\"txt-title\" type=\"txt/text\">";
    String eScript = "</script>\n";
    String br1 = "<p><br/></p>\n";
    String br2 = "<p><br/><br/></p>\n";

    Context context;
    /**
     * Template pieces between "*****" markers; a template with n markers yields n+1 pieces.
     */
    String[] sources;

    /**
     * Any failure here is swallowed and leaves sources null, so a later build call fails with a
     * NullPointerException when it indexes sources.
     */
    public WebpageUtil(Context context, int zhBookId) {
        this.context = context;
        InputStream in = null;
        try {
            in = context.getResources().openRawResource(zhBookId);
            // The whole template is read with a single read call into a buffer sized by
            // available().
            byte[] buffer = new byte[in.available()];
            in.read(buffer);

            String html = EncodingUtils.getString(buffer, "UTF-8");
            // split takes a regular expression, so each asterisk is escaped; e.g. "a*****b*****c"
            // gives three pieces.
            sources = html.split("\\*\\*\\*\\*\\*");
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Unlike the resource constructor, this one rethrows read failures as the original exception
     * via sneakyThrow.
     */
    public WebpageUtil(Context context, File bookFile) {
        this.context = context;
        InputStream in = null;
        try {
            in = new FileInputStream(bookFile);
            byte[] buffer = new byte[in.available()];
            in.read(buffer);

            String html = EncodingUtils.getString(buffer, "UTF-8");
            sources = html.split("\\*\\*\\*\\*\\*");
        } catch (Exception e) {
            throw WebpageUtil.<RuntimeException>sneakyThrow(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Puts avatar.png in the given directory and returns that relative name for the page's img
     * src. When logged in, the bitmap stored under "icon" is compressed into it, but only if the
     * bitmap is non-null and the file does not exist yet. When logged out, the bytes of the
     * bundled face drawable are written into the file on every call.
     */
    private String getAvatar(File bookFile) {
        if (HttpUtil.getInstance().ISLOGIN) {
            Bitmap bitmap = (Bitmap) HttpUtil.getInstance().USERINFO.get("icon");
            File avatar = new File(bookFile, "avatar.png");
            if (bitmap != null && !avatar.exists()) {
                try {
                    FileOutputStream fos = new FileOutputStream(avatar);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                    } finally {
                        fos.close();
                    }

                } catch (Exception e) {
                    throw WebpageUtil.<RuntimeException>sneakyThrow(e);
                }
            }
        } else {
            InputStream in =
                    context.getResources().openRawResource(R.drawable.face);
            byte[] buffer;
            try {
                buffer = new byte[in.available()];
                in.read(buffer);
                File avatar = new File(bookFile, "avatar.png");
                RandomAccessFile raf = new RandomAccessFile(avatar, "rw");
                raf.write(buffer);
                raf.close();
            } catch (Throwable e) {
                throw WebpageUtil.<RuntimeException>sneakyThrow(e);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return "avatar.png";
    }

    /**
     * 将受检异常原样抛出，无需在方法签名中声明
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Supplies the yyyy-MM-dd date stamped into each generated page.
     */
    private String getCurrentDate() {
        return ImageUtils2.formatDate(new Date(System.currentTimeMillis()), "yyyy-MM-dd");
    }

    /**
     * The first item is the cover: its name fills the gap before sources[5] instead of becoming a
     * body image, and its text is written first. Pieces 0 to 4 take the title twice (once with
     * spaces, once with <br/>), then the date and the editor line. Pieces 6 to 11 take the
     * summary, token, userId, zhTel and mid.
     */
    public String createHtml(File webPage, String webTitle, String nickName,
            ArrayList<WContentItem> picList, String leadingWord, String zhTel, String mid) {

        if (TextUtils.isEmpty(webTitle))
            webTitle = "无标题";
        if (TextUtils.isEmpty(nickName))
            nickName = "登录后自动变更为您的昵称";
        // Escaped before insertion so that markup in user text is shown literally in the page.
        webTitle = TextUtils.htmlEncode(webTitle);
        nickName = TextUtils.htmlEncode(nickName);

        String middleWord = context.getResources().getString(R.string.share_webpage_editor);
        // The editor line is the share_webpage_editor string followed by the escaped nickname.
        middleWord += nickName;

        String head =
                sources[0] + ImageUtils2.replaceLineBreaks(webTitle, " ") + sources[1]
                        + ImageUtils2.replaceLineBreaks(webTitle, "<br/>") + sources[2] + getCurrentDate()
                        + sources[3] + middleWord + sources[4];
        String body = "";
        String titleWord = "";
        if (picList.size() > 0) {
            WContentItem item = picList.get(0);
            head += item.name + sources[5];
            if (!TextUtils.isEmpty(item.content)) {
                body += sLabel3 + ImageUtils2.replaceLineBreaks(TextUtils.htmlEncode(item.content), "<br/>") + eLabel3;
                // The summary is taken from the cover's raw text, with line breaks turned into
                // spaces and cut to 80 characters; it is escaped only when inserted into the
                // script.
                titleWord = ImageUtils2.replaceLineBreaks(item.content, " ");
                if (titleWord.length() > 80)
                    titleWord = titleWord.substring(0, 80);
            }

            // A fixed separator image follows the cover section.
            body += sLabel1 + sLabel2 + "img/weizazhi_line.png" + eLabel2 + eLabel1;
        }

        for (int i = 1; i < picList.size(); i++) {
            WContentItem item = picList.get(i);
            if (!TextUtils.isEmpty(item.content)) {
                body += sLabel3 + ImageUtils2.replaceLineBreaks(TextUtils.htmlEncode(item.content), "<br/>") + eLabel3;
                // A later item supplies the summary only when none exists yet, and here it is not
                // cut to 80.
                if (TextUtils.isEmpty(titleWord))
                    titleWord = ImageUtils2.replaceLineBreaks(item.content, " ");
            }

            body += sLabel1 + sLabel2 + item.name + eLabel2 + eLabel1;

        }
        // Final cap: a summary longer than 75 characters keeps only its first 74, so an
        // 80-character summary becomes 74.
        if (titleWord.length() > 75)
            titleWord = titleWord.substring(0, 74);
        if (leadingWord != null && !TextUtils.isEmpty(leadingWord)) {
            body += sLabel3 + ImageUtils2.replaceLineBreaks(TextUtils.htmlEncode(leadingWord), "<br/>") + eLabel3;
        }

        //取得登录信息
        String userId = "";
        String token = "";
        SharedPreferences preferences =
                context.getSharedPreferences("alvetia_sdk_setting_login",
                        Context.MODE_PRIVATE);
        // The token and userId are read only when the login settings store status "1"; otherwise
        // both stay empty strings.
        if (preferences.getString("status_data", "2").equals("1")) {
            preferences =
                    context.getSharedPreferences(
                            "alvetia_sdk_setting_UserInfor", Context.MODE_PRIVATE);
            token = preferences.getString("token_data", "0");
            userId = preferences.getString("userid_data", "");
        }

        // An empty mid is written into the script as the literal text "null".
        mid = ImageUtils2.isEmpty(mid) ? "null" : mid;

        String script =
                sources[6] + TextUtils.htmlEncode(titleWord) + sources[7] + token + sources[8] + userId
                        + sources[9] + zhTel + sources[10] + mid + sources[11];

        String html = head + body + script;
        //生成文件
        try {
            // The old page is deleted first so that RandomAccessFile, which does not truncate,
            // leaves no trailing bytes from a longer previous file.
            if (webPage.exists())
                webPage.delete();

            RandomAccessFile raf = new RandomAccessFile(webPage, "rw");
            try {
                // getBytes encodes the page with the platform's default charset.
                raf.write(html.getBytes());
            } finally {
                raf.close();
            }
            // For a page whose name contains "magazine", its whole parent folder is zipped into
            // magazine.zip inside that same folder.
            if(webPage.getName().contains("magazine")){
                ZipUtil.zipFiles(webPage.getParentFile(), new File(webPage.getParentFile(), "magazine.zip"), false);
            }
        } catch (Exception e1) {
            throw WebpageUtil.<RuntimeException>sneakyThrow(e1);
        }
        return titleWord;
    }

    /**
     * Builds a flip-book page. Pieces 0 to 6 surround the title, contents, nickname, title again,
     * date and avatar. Next come one <li> slide per item, then bookInfo, the JSON array of items
     * and endInfo, placed between pieces 7 to 10. Type 1 puts the image directly in the li; other
     * types wrap the image and text in a slider_area div that is closed before </li>.
     */
    public String createFlipBook(File webPage, String webTitle, String nickName, String infoFromServer,
            ArrayList<WContentItem> picInfoList, String bookInfo, String contents, String endInfo, int type) {

        String info = ImageUtils2.replaceLineBreaks(infoFromServer, "");
        // The summary is infoFromServer with line breaks removed, cut to its first 80 characters;
        // e.g. 100 characters become 80.
        String titleWord = info.length() > 80 ? info.substring(0, 80) : info;
        if (TextUtils.isEmpty(webTitle))
            webTitle = "无标题";
        if (TextUtils.isEmpty(nickName))
            nickName = "登录后自动变更为您的昵称";
        webTitle = TextUtils.htmlEncode(webTitle);
        nickName = TextUtils.htmlEncode(nickName);

        String head =
                sources[0] + ImageUtils2.replaceLineBreaks(webTitle, "") + sources[1];
        String html =
                head + contents + sources[2] + nickName + sources[3] + ImageUtils2.replaceLineBreaks(webTitle, "")
                        + sources[4] + getCurrentDate() + sources[5] + getAvatar(webPage.getParentFile()) + sources[6];


        JSONArray arr = new JSONArray();
        JSONObject object = null;
        String content = "" ;
        // A failure inside the loop is ignored, and the slides and JSON entries built so far are
        // kept.
        try {
            for (int i = 0; i < picInfoList.size(); i++) {
                WContentItem item = picInfoList.get(i);
                object = new JSONObject();
                object.put("name", item.name);
                String _src = null ;
                if(type == 1){
                    _src = "<li style='background:#fff;'>\n"
                            + "<img class='content-img' src='"
                            + item.name
                            + "' style='position:absolute;width: 100%; height: auto;'/>\n";
                }else{
                    _src = "<li style='background:#fff;'>\n"
                            + "<div class='slider_area'>\n"
                            + "<img class='content-img' src='"
                            + item.name
                            + "' style='position:absolute;width: 100%; height: auto;'/>\n";
                }
                if(ImageUtils2.isEmpty(item.content)){
                    // Empty content is set to "" so the trim call below has a string to work on;
                    // such slides get an empty hidden text div.
                    item.content = "";
                    _src += "<div class='txtshow f-hide'></div>\n" ;
                }else{
                    _src += "<div class='txtshow textdiv f-hide' >\n" 
                            + "<div class='descrip desc_style'>"
                            + TextUtils.htmlEncode(item.content)
                            + "</div>\n"
                            + "</div>\n" ;
                }
                if(type == 1){
                    _src += "</li>\n" ;
                }else{
                    _src += "</div>\n"+ 
                            "</li>\n" ;
                }
                content += _src ;
                // The JSON copy keeps the item text unescaped, trimmed and without line breaks;
                // JSONArray.toString applies JSON string escaping.
                object.put("content", ImageUtils2.replaceLineBreaks(item.content.trim(), "")) ;
                arr.put(object);
            }
        } catch (Exception e) {
        }

        html += content 
                + sources[7] + bookInfo 
                + sources[8] + arr.toString() 
                + sources[9] ;
        html += endInfo
                + sources[10];
        try {
            if (webPage.exists()){
                webPage.delete();
            }
            RandomAccessFile raf = new RandomAccessFile(webPage, "rw");
            try {
                raf.write(html.getBytes());
            } finally {
                raf.close();
            }
            if(webPage.getName().contains("magazine")){
                // The archive name includes the type, e.g. type 2 gives magazine2.zip.
                ZipUtil.zipFiles(webPage.getParentFile(), new File(webPage.getParentFile(), "magazine"+type+".zip"), true);
            }
        } catch (Exception e1) {
            throw WebpageUtil.<RuntimeException>sneakyThrow(e1);
        }
        return titleWord;
    }

    /**
     * 全能的制作杂志的方法。
     * @param webPage 生成的杂志页面文件
     * @param webTitle 标题
     * @param nickName 作者昵称
     * @param infoFromServer 简介
     * @param picInfoList 图片
     * @param bookInfo 书籍信息
     * @param contents 作者昵称等 头部信息
     * @param endInfo 尾部信息
     * @param type 杂志类型
     * @param js   需要解析的数据
     * @return 截取后的简介
     */
    public String general(File webPage, String webTitle, String nickName,
            String infoFromServer, ArrayList<WContentItem> picInfoList,
            String bookInfo, String contents, String endInfo, int type,String js) {
        // The summary rule, title defaults and escaping are the same as in createFlipBook.
        String info = ImageUtils2.replaceLineBreaks(infoFromServer, "");
        String titleWord = info.length() > 80 ? info.substring(0, 80) : info;
        if (TextUtils.isEmpty(webTitle))
            webTitle = "无标题";
        if (TextUtils.isEmpty(nickName))
            nickName = "登录后自动变更为您的昵称";
        webTitle = TextUtils.htmlEncode(webTitle);
        nickName = TextUtils.htmlEncode(nickName);

        String head =
                sources[0] + ImageUtils2.replaceLineBreaks(webTitle, "") + sources[1];
        // Unlike createFlipBook, bookInfo goes into the head right after the avatar and no slide
        // markup is built. The page receives only the item JSON, endInfo and js, between pieces 8
        // to 10.
        String html =
                head + contents + sources[2] + nickName + sources[3] + ImageUtils2.replaceLineBreaks(webTitle, "")
                        + sources[4] + getCurrentDate() + sources[5] + getAvatar(webPage.getParentFile()) + sources[6] + bookInfo
                        + sources[7];

        JSONArray arr = new JSONArray();
        JSONObject object = null;
        try {
            for (int i = 0; i < picInfoList.size(); i++) {
                WContentItem item = picInfoList.get(i);
                object = new JSONObject();
                object.put("name", item.name);
                // Empty content is set to "" so that trim and the JSON entry get a string.
                if(ImageUtils2.isEmpty(item.content)){
                    item.content = "";
                }
                object.put("content", ImageUtils2.replaceLineBreaks(item.content.trim(), "")) ;
                arr.put(object);
            }
        } catch (Exception e) {
        }

        html += arr.toString() + sources[8];//将图片数组转为字符串
        html += endInfo + sources[9]
                + js + sources[10];
        try {
            if (webPage.exists()){
                webPage.delete();
            }
            RandomAccessFile raf = new RandomAccessFile(webPage, "rw");
            try {
                raf.write(html.getBytes());
            } finally {
                raf.close();
            }
            if(webPage.getName().contains("magazine")){
                ZipUtil.zipFiles(webPage.getParentFile(), new File(webPage.getParentFile(), "magazine"+type+".zip"), true);
            }
        } catch (Exception e1) {
            throw WebpageUtil.<RuntimeException>sneakyThrow(e1);
        }
        return titleWord;
    }

    /**
     * name is inserted as the image src and content is the item's text; both default to "", so
     * unset fields add nothing to the page.
     */
    public static class WContentItem {
        public String content = "";
        public String name = "";
    }
}
