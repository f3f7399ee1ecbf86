/*
 * Enumerates sites, each with a display name, and resolves free text back to a site. Lookup
 * compares the trimmed text as a whole string, ignoring case, against each constant's name and
 * then its display name, walking constants in declaration order and returning the first hit. If
 * two constants ever share a display name, the earlier one wins.
 */
package com.obdavex.common.enums;

/**
 * 网站（平台）枚举，desc 为显示名
 */
public enum VideoHostEnum {
    /**
     * Constant names are what match compares and what VideoInfo.videoHostEnum stores, so renaming
     * a constant changes how lookups and stored values resolve.
     */
    youtube("油管"), tiktok("TikTok"), bilibili("哔哩哔哩"), bilibili_live("哔哩哔哩直播"), okru("OK.ru"),
    douyin("抖音"), douyin_live("抖音直播"), douyu("斗鱼"), douyu_live("斗鱼直播"), huya_live("虎牙直播"),
    kuaishou("快手"), kuaishou_live("快手直播"), tiktok_live("TikTok直播"), soop_live("SOOP直播"),
    taobao_live("淘宝直播"), xiaohongshu_live("小红书直播"), pandalive("PandaLive"), liuxing("流星直播"),
    vvxqiu("vvxqiu"), xiaoxinxin("xiaoxinxin"),
    vimeo("Vimeo"), tver("TVer"), missav("MissAV"), nicovideo("niconico"), videosection("videosection"),
    madouclub("madouclub"), taiav("taiav"), xigua("西瓜视频"), cctv("央视网"), twitter("推特"),
    instagram("Instagram"), tingshen("庭审公开网"), xiaohongshu("小红书"), youku("优酷"), weibo("微博"),
    ccdi("中央纪委网站"), tencent("腾讯视频"), iqiyi("爱奇艺"), tangdou("糖豆"), dewu("得物"), open163("网易公开课"),
    miguvideo("咪咕视频"), weixinpub("微信公众号"), weixin("微信视频号"), souhu("搜狐视频"), weverse("Weverse"),
    tieba("百度贴吧"), taobao("淘宝"), jingdong("京东"), amazon("亚马逊"), taobao1688("1688"),
    /**
     * _1905 carries an underscore because a Java identifier cannot start with a digit, so match
     * expects '_1905' or its display name, not '1905'.
     */
    taobao1688Out("1688跨境"), leshi("乐视"), _1905("1905电影网"), bbcnews("BBC News"), haokan("好看视频"),
    xinpianchang("新片场"), hongguo("红果短剧"), hongguo_manju("红果漫剧"), jimeng("即梦"), kling("可灵"),
    hailuo("海螺"), qianwen("通义千问"), quark_ai("夸克AI"), xiaoyunque("小云雀"), doubao("豆包"), yuanbao("元宝"),
    butterflyai("butterflyai"), abcnews("ABC News"), adobe("Adobe"), adultswim("Adult Swim"), agalega("agalega"),
    allstar("allstar"), altcensored("altcensored"), aliexpress("速卖通"), amadeus("amadeus"), amc("AMC"),
    americastestkitchen("americastestkitchen"), apa("apa"), archive("archive.org"), arnes("arnes"),
    asobichannel("asobichannel"), audioboom("audioboom"), audiodraft("audiodraft"), xhamster("xhamster"),
    facebook("脸书"), dailymotion("Dailymotion"), iawra("iawra"), reddit("Reddit"), gcdsite("gcdsite"),
    file("文件"), not_known("未知网站");

    private final String desc;

    VideoHostEnum(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * 按名称（忽略大小写）或显示名匹配，匹配不到返回null
     */
    public static VideoHostEnum match(String name) {
        if (name == null) {
            return null;
        }
        // Only surrounding whitespace is removed, so 'bilibili live' does not match bilibili_live
        // and 'youtube.com' matches nothing.
        String value = name.trim();
        for (VideoHostEnum videoHostEnum : values()) {
            if (videoHostEnum.name().equalsIgnoreCase(value) || videoHostEnum.desc.equalsIgnoreCase(value)) {
                return videoHostEnum;
            }
        }
        return null;
    }
}
