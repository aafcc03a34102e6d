package org.valnoria.bom.domain;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the language list (languages.bom.18.json): the book file of a language and where
 * its book and search index are downloaded from.
 */
public class LanguageData {

    private final Integer languageId;
    private final String name;
    private final String englishName;
    private final String code;
    private final String codeThree;
    private final String file;
    private final String url;
    private final String urlIndex;
    private final Integer version;
    private Integer installedVersion;

    public LanguageData(JSONObject json) throws JSONException {
        languageId = json.getInt("id");
        name = json.getString("name");
        englishName = json.getString("englishName");
        code = json.getString("code");
        codeThree = json.getString("codeThree");
        file = json.getString("file");
        url = json.getString("url");
        urlIndex = json.getString("urlIndex");
        version = json.getInt("version");
    }

    public Integer getLanguageId() {
        return languageId;
    }

    public String getName() {
        return name;
    }

    public String getEnglishName() {
        return englishName;
    }

    public String getCode() {
        return code;
    }

    public String getCodeThree() {
        return codeThree;
    }

    public String getFile() {
        return file;
    }

    public String getUrl() {
        return url;
    }

    public String getUrlIndex() {
        return urlIndex;
    }

    public Integer getVersion() {
        return version;
    }

    public Integer getInstalledVersion() {
        return installedVersion;
    }

    public void setInstalledVersion(Integer installedVersion) {
        this.installedVersion = installedVersion;
    }
}
