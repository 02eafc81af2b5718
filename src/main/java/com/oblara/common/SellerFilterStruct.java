/*
 * Holds the conditions the seller list is requested with. resetAll marks every id as unset ("0" or
 * 0) and every name as empty, init overlays values passed in a Bundle, resetCityId reads the city
 * from settings, and setters change single conditions. getTitle joins the non-empty names for
 * display, while toUrlString builds the list request from the server address, city, order, page
 * and each condition that is set. currPageIndex is transient, so Gson leaves it out of the JSON.
 */
package com.oblara.common;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.oblara.Activity.MyApplication;

/**
 * 找老师列表的筛选条件。"0" 或 "" 表示没有设定；转成 JSON 保存在最近搜索里(页码不保存)
 */
public class SellerFilterStruct {
    /**
     * Always sent in the request, even at its default value.
     */
    public int orderBy;
    public boolean isBlockSetted;
    /**
     * Starts at 1 and is not touched by resetAll. Because it is transient, Gson does not write it,
     * and an object rebuilt through the no-argument constructor starts again at 1.
     */
    public transient int currPageIndex = 1;

    /**
     * Set only by resetCityId, never by init, and always sent in the request, even when it is "0".
     */
    private String cityId;
    private String sex;
    private String sexName;
    private String positionId;
    private String positionName;
    private int serviceItemId;
    private String serviceItemName;
    private String subjectId;
    private String subjectName;
    private String universityId;
    private String universityName;
    private int destinationLevelId;
    private int destinationId;
    private String destinationName;
    /**
     * These three ids are stored but toUrlString does not send them; only their names are used, in
     * getTitle.
     */
    private int serviceCountryId;
    private String serviceCountryName;
    private int serviceProvinceId;
    private String serviceProvinceName;
    private int serviceCityId;
    private String serviceCityName;
    private String districtId;
    private String districtName;
    private String blockId;
    private String blockName;
    private String countryId;
    private String keyword;
    private String sellerName;
    private String sellerMobile;

    public SellerFilterStruct() {
        resetAll();
    }

    public void resetAll() {
        // Calling resetAll also restores the default order, not only the filters.
        orderBy = Define.SellerOrderBy.RecentSuccessCount.getCode();
        isBlockSetted = false;
        // "0" is the unset marker for string ids; toUrlString skips both "0" and "".
        cityId = sex = positionId = subjectId = universityId = districtId = blockId = countryId = "0";
        sexName = positionName = serviceItemName = subjectName = universityName = destinationName = "";
        serviceCountryName = serviceProvinceName = serviceCityName = districtName = blockName = "";
        keyword = sellerName = sellerMobile = "";
        serviceItemId = destinationLevelId = destinationId = serviceCountryId = serviceProvinceId = serviceCityId = 0;
    }

    /**
     * 读取打开列表时传来的条件(首页、搜索、科目列表等)
     */
    public void init(Context context, Bundle bundle) {
        // A null bundle leaves every condition as it was.
        if (bundle == null) {
            return;
        }
        // Each key falls back to the current value, so a missing key keeps the earlier choice.
        orderBy = bundle.getInt("orderBy", orderBy);
        subjectId = bundle.getString("subjectId", subjectId);
        subjectName = bundle.getString("subjectName", subjectName);
        positionId = bundle.getString("positionId", positionId);
        positionName = bundle.getString("positionName", positionName);
        // This one is read as a string and parsed. A missing key gives "0", which replaces any
        // earlier value with 0, and a non-numeric string throws NumberFormatException.
        serviceItemId = Integer.parseInt(bundle.getString("serviceItemId", "0"));
        serviceItemName = bundle.getString("serviceItemName", serviceItemName);
        universityId = bundle.getString("universityId", universityId);
        universityName = bundle.getString("universityName", universityName);
        countryId = bundle.getString("countryId", countryId);
        districtId = bundle.getString("districtId", districtId);
        blockId = bundle.getString("blockId", blockId);
        blockName = bundle.getString("blockName", blockName);
        // The bundle key is sellerSexId, but the request parameter is sexId.
        sex = bundle.getString("sellerSexId", sex);
        // The destination ids are read as ints, unlike serviceItemId above.
        destinationLevelId = bundle.getInt("destinationLevelId", destinationLevelId);
        destinationId = bundle.getInt("destinationId", destinationId);
        destinationName = bundle.getString("destinationName", destinationName);
        sellerName = bundle.getString("sellerName", sellerName);
        sellerMobile = bundle.getString("sellerMobile", sellerMobile);
        keyword = bundle.getString("keyword", keyword);
    }

    /**
     * 当前选择的城市
     */
    public void resetCityId(Context context) {
        // Reads from the SETTING_INFOS preferences and falls back to "0", meaning no city, when
        // nothing is stored.
        cityId = context.getSharedPreferences(Define.SETTING_INFOS, Context.MODE_PRIVATE).getString("cityId", "0");
    }

    /**
     * 最近搜索里显示的名字，没有任何条件名时为空串(不记入最近搜索)
     */
    public String getTitle() {
        // The order of this array sets the order of the words in the title.
        String[] names = { subjectName, sexName, positionName, serviceItemName, universityName, destinationName,
                serviceCountryName, serviceProvinceName, serviceCityName, districtName, blockName, keyword, sellerName, sellerMobile };
        String title = "";
        for (String name : names) {
            // Every name must be non-null here; a null set through a setter makes equals throw
            // NullPointerException.
            if (!name.equals("")) {
                // A space goes only between names: subjectName "Math", sexName "" and keyword
                // "piano" give "Math piano".
                title += (title.equals("") ? "" : " ") + name;
            }
        }
        return title;
    }

    /**
     * 老师列表的请求地址：服务器、设定了的条件和页码
     */
    public String toUrlString() {
        Uri.Builder builder = Uri.parse(Helper.getHostIp(MyApplication.getInstance()) + "/http/sellerlist").buildUpon();
        // City, order and page are always sent; the other conditions are sent only when they are
        // set.
        builder.appendQueryParameter("cityId", cityId);
        builder.appendQueryParameter("orderBy", String.valueOf(orderBy));
        builder.appendQueryParameter("page", String.valueOf(currPageIndex));
        // Flat key and value pairs: even indexes are parameter names, and each one is followed by
        // its value, so the array length must stay even.
        String[] conditions = { "sexId", sex, "positionId", positionId, "subjectId", subjectId, "universityId", universityId,
                "districtId", districtId, "blockId", blockId, "serviceItemId", String.valueOf(serviceItemId),
                "destinationLevelId", String.valueOf(destinationLevelId), "destinationId", String.valueOf(destinationId),
                "countryId", countryId, "keyword", keyword, "sellerName", sellerName, "sellerMobile", sellerMobile };
        for (int i = 0; i < conditions.length; i += 2) {
            // "0" and "" both count as unset. For example, subjectId "12", sex "0" and
            // serviceItemId 0 add only subjectId=12. A keyword of exactly "0" is dropped as well.
            if (!conditions[i + 1].equals("0") && !conditions[i + 1].equals("")) {
                // appendQueryParameter encodes the value, so keywords with spaces or Chinese text
                // are safe to pass as they are.
                builder.appendQueryParameter(conditions[i], conditions[i + 1]);
            }
        }
        return builder.build().toString();
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getSexName() {
        return sexName;
    }

    public void setSexName(String sexName) {
        this.sexName = sexName;
    }

    public void setPositionId(String positionId) {
        this.positionId = positionId;
    }

    public String getPositionName() {
        return positionName;
    }

    public void setPositionName(String positionName) {
        this.positionName = positionName;
    }

    public void setServiceItemId(int serviceItemId) {
        this.serviceItemId = serviceItemId;
    }

    public String getServiceItemName() {
        return serviceItemName;
    }

    public void setServiceItemName(String serviceItemName) {
        this.serviceItemName = serviceItemName;
    }

    public void setSubjectid(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public void setUniversityId(String universityId) {
        this.universityId = universityId;
    }

    public String getUniversityName() {
        return universityName;
    }

    public void setUniversityName(String universityName) {
        this.universityName = universityName;
    }

    public void setDestinationLevelId(int destinationLevelId) {
        this.destinationLevelId = destinationLevelId;
    }

    public void setDestinationId(int destinationId) {
        this.destinationId = destinationId;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public void setServiceCountryId(int serviceCountryId) {
        this.serviceCountryId = serviceCountryId;
    }

    public String getServiceCountryName() {
        return serviceCountryName;
    }

    public void setServiceCountryName(String serviceCountryName) {
        this.serviceCountryName = serviceCountryName;
    }

    public void setServiceProvinceId(int serviceProvinceId) {
        this.serviceProvinceId = serviceProvinceId;
    }

    public String getServiceProvinceName() {
        return serviceProvinceName;
    }

    public void setServiceProvinceName(String serviceProvinceName) {
        this.serviceProvinceName = serviceProvinceName;
    }

    public void setServiceCityId(int serviceCityId) {
        this.serviceCityId = serviceCityId;
    }

    public String getServiceCityName() {
        return serviceCityName;
    }

    public void setServiceCityName(String serviceCityName) {
        this.serviceCityName = serviceCityName;
    }

    public void setDistrictId(String districtId) {
        this.districtId = districtId;
    }

    public String getDistrictName() {
        return districtName;
    }

    public void setDistrictName(String districtName) {
        this.districtName = districtName;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public String getBlockName() {
        return blockName;
    }

    public void setBlockName(String blockName) {
        this.blockName = blockName;
    }
}
