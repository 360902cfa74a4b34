/*
 * Admin and moderator panel for reports, bans, moderators, trusted sellers, cities, categories and
 * their images, on-duty pharmacies and the shared price document. screen() builds the panel from
 * the static caches reps, bans, mods and users. When they are null it fetches them in the
 * background and renders again, and the second pass draws from the filled lists. Each action runs
 * its remote call through Bg.run. On success it either edits the cached list in place or sets it
 * to null so the next render refetches, then it calls render. The category image flow has two
 * steps: the picker chip stores the target id in imgCat, and onResult later reads it back when the
 * activity result arrives with RQ_CATIMG.
 */
package com.obvirel.haysh.n;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** مجموعة الإدارة: البلاغات، الحظر، الأقسام، المشرفون، المدن، الصيدليات، الأسعار. */
public class Admin {

/**
 * Request code passed to startActivityForResult by the category image chip; onResult ignores any
 * result that does not carry this same code.
 */
static final int RQ_CATIMG=21;
/**
 * Caches shared by every admin screen and sheet in the process. Null means "not loaded", which
 * makes screen() fetch again. An empty list means loaded with no entries. users is also read by
 * the trusted-seller and moderator search sheets.
 */
static List<Map<String,Object>> reps=null, bans=null, mods=null, users=null;

/**
 * Drops reports, bans and mods so the next render goes through the loading branch; users is left
 * alone, so the search sheets keep the earlier user list.
 */
static void reset(){reps=null;bans=null;mods=null;}

/**
 * Builds a query over one collection capped at lim documents, sorted descending by order when it
 * is non-null. For example, list("reports",50,"createdAt") yields at most the 50 newest reports.
 * Result rows without a "document" object are skipped, so the list can be shorter than the raw
 * array.
 */
static List<Map<String,Object>> list(String col,int lim,String order) throws Exception {
  JSONObject sq=new JSONObject().put("from",new JSONArray().put(new JSONObject().put("collectionId",col))).put("limit",lim);
  if(order!=null)sq.put("orderBy",new JSONArray().put(new JSONObject().put("field",new JSONObject().put("fieldPath",order)).put("direction","DESCENDING")));
  JSONArray ar=Fs.runQuery(sq,true); List<Map<String,Object>> out=new ArrayList<>();
  for(int i=0;i<ar.length();i++){JSONObject d=ar.getJSONObject(i).optJSONObject("document");if(d!=null)out.add(Fs.fromDoc(d));}
  return out;
}

/**
 * The runnable fires only from the positive button; the cancel button has no listener and just
 * closes the dialog.
 */
static void confirm(Screens sc,String msg,final Runnable yes){
  new AlertDialog.Builder(sc.a,Ui.dlgTheme()).setMessage(msg).setPositiveButton("نعم",new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){yes.run();}}).setNegativeButton("إلغاء",null).show();
}

// ============== البلاغات والإدارة الأساسية ==============
static void screen(final Screens sc,final MainAct.Nav nav,final LinearLayout wrap){
  // Staff check first: anyone for whom S.isStaff() is false sees a single "not allowed" message
  // and nothing else is built.
  final MainAct a=sc.a;
  if(!S.isStaff()){wrap.addView(sc.empty("غير مسموح"));return;}
  wrap.addView(sc.sec("🛡️ لوحة الإشراف",null,null));
  // Moderators need only reports; admins also need bans and mods before drawing. The success
  // callback re-renders only while the same navigation is still current, and that pass skips this
  // branch because the lists are now non-null.
  if(reps==null||(Auth.isAdm()&&(bans==null||mods==null))){ // الإداري يحتاج bans/mods قبل العرض
    wrap.addView(sc.spin());
    // Also forces a category reload first: it empties S.dynCats and zeroes the stored catsAt
    // timestamp, then calls S.loadCats, so the extra-category section below reflects the server.
    Bg.run(new Bg.Work<Boolean>(){public Boolean run() throws Exception{
      // فشل جلب المستخدمين أو الموثوقين أو المحظورين أو المشرفين لا يُفشل التحميل
      S.dynCats=new ArrayList<>(); Store.putL("catsAt",0); S.loadCats();
      // A failure here fails the whole load and shows the retry view, since reports are required;
      // the admin-only fetches below catch their own errors.
      reps=list("reports",50,"createdAt");
      // Errors fetching users or the trusted set are swallowed. users then keeps its previous
      // value, possibly null, and the trusted list falls back to showing raw uids.
      if(Auth.isAdm()){ try{users=list("users",200,null);}catch(Exception ignore){} try{Rate.fetchTrusted();}catch(Exception ignore){} }
      // On failure bans and mods become empty lists rather than staying null; otherwise the gate
      // above would stay true and every render would refetch.
      if(Auth.isAdm()){ try{bans=list("banned",50,null);}catch(Exception e){bans=new ArrayList<>();} try{mods=list("mods",50,null);}catch(Exception e){mods=new ArrayList<>();} }
      return true;}
    },new Bg.Ok<Boolean>(){public void ok(Boolean r){if(a.still(nav))a.render();}},new Bg.Fail(){public void err(Exception e){if(a.still(nav))sc.retry(wrap,Auth.arErr(e),new Runnable(){public void run(){a.render();}});}});
    return;
  }
  // شريط تحديث + عداد
  LinearLayout bar=Ui.row(a); bar.setPadding(Ui.dp(14),Ui.dp(4),Ui.dp(14),Ui.dp(4));
  // Counter reflects the locally cached list, so it drops immediately when repAct removes a
  // handled report.
  bar.addView(Ui.tv(a,reps.size()+" بلاغ",13,Ui.M,false),Ui.lpw(1));
  // Refresh empties the caches and renders, which re-enters the loading branch above.
  bar.addView(Ui.chip(a,"↻ تحديث",false,new View.OnClickListener(){public void onClick(View v){reset();a.render();}}));
  wrap.addView(bar);
  if(reps.isEmpty())wrap.addView(sc.empty("لا توجد بلاغات ✅"));
  for(final Map<String,Object> r:reps){
    LinearLayout box=Ui.col(a);
    box.addView(Ui.tv(a,Fs.s(r,"adTitle"),15,Ui.T,true));
    box.addView(Ui.tv(a,"🚩 "+Fs.s(r,"reason"),14,Ui.dark?0xFFFBBF24:0xFFB45309,false));
    if(Fs.s(r,"note").length()>0)box.addView(Ui.tv(a,Fs.s(r,"note"),13,Ui.T,false));
    // createdAt is read as a number and cast to long milliseconds for the relative-time text.
    box.addView(Ui.tv(a,S.ago((long)Fs.n(r,"createdAt")),12,Ui.M,false));
    LinearLayout row=Ui.row(a);
    // rid is the report document id and adId the reported ad; the three buttons share these
    // captured values.
    final String rid=Fs.s(r,"id"),adId=Fs.s(r,"adId");
    TextView opn=Ui.btn(a,"فتح",0xFFFFFFFF,Ui.T,new View.OnClickListener(){public void onClick(View v){a.go("ad",adId);}});
    row.addView(opn,Ui.mar(Ui.lpw(1),0,8,3,0));
    // Delete removes the ad and then the report after a confirmation; ignore removes only the
    // report, without asking.
    TextView del=Ui.btn(a,"حذف الإعلان",Ui.R,0xFFFFFFFF,new View.OnClickListener(){public void onClick(View v){repAct(sc,rid,adId,true);}});
    row.addView(del,Ui.mar(Ui.lpw(1),3,8,3,0));
    TextView ign=Ui.btn(a,"تجاهل",0xFFFFFFFF,Ui.T,new View.OnClickListener(){public void onClick(View v){repAct(sc,rid,adId,false);}});
    row.addView(ign,Ui.mar(Ui.lpw(1),3,8,0,0));
    box.addView(row); wrap.addView(sc.box(box));
  }
  // Moderators stop after the reports; everything below is drawn for admins only.
  if(!Auth.isAdm())return; // بقية الأقسام للإداري فقط

  // المدن والقرى
  wrap.addView(sc.sec("المدن والقرى ("+(S.CITIES.size()-1)+")","＋ إضافة",new View.OnClickListener(){public void onClick(View v){cityForm(sc);}}));
  // Joins the names with an Arabic comma, adding the separator only after the first name.
  StringBuilder cb=new StringBuilder(); for(String ct:S.citiesNoOther())cb.append(cb.length()>0?"، ":"").append(ct);
  wrap.addView(sc.box(Ui.tv(a,cb.toString(),13,Ui.M,false)));

  // الأقسام الإضافية
  List<Map<String,Object>> sub=new ArrayList<>(); for(Map<String,Object> c:S.dynCats)if(!S.isBase(Fs.s(c,"id")))sub.add(c);
  // sub holds the dynamic categories whose id is not a base id; base categories are handled only
  // in the image section below.
  wrap.addView(sc.sec("الأقسام الإضافية ("+sub.size()+")","＋ قسم جديد",new View.OnClickListener(){public void onClick(View v){catForm(sc,null);}}));
  if(sub.isEmpty())wrap.addView(sc.box(Ui.tv(a,"لا توجد أقسام إضافية.",13,Ui.M,false)));
  // Edit reopens catForm with the document map; delete goes through catDel and its confirmation.
  for(final Map<String,Object> c:sub){
    LinearLayout box=Ui.row(a);
    box.addView(Ui.tv(a,Fs.s(c,"icon")+" "+Fs.s(c,"name"),15,Ui.T,true),Ui.lpw(1));
    box.addView(Ui.chip(a,"تعديل",false,new View.OnClickListener(){public void onClick(View v){catForm(sc,c);}}),Ui.mar(Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT),3,0,3,0));
    box.addView(Ui.chip(a,"حذف",false,new View.OnClickListener(){public void onClick(View v){catDel(sc,Fs.s(c,"id"));}}));
    wrap.addView(sc.box(box));
  }

  wrap.addView(sc.sec("صور الأقسام",null,null));
  // The check mark appears when the category has a non-empty img; each row offers a picker.
  for(final S.Cat c:S.CATS){
    LinearLayout box=Ui.row(a);
    box.addView(Ui.tv(a,c.icon+" "+c.name+(c.img.length()>0?"  ✓":""),14,Ui.T,false),Ui.lpw(1));
    // The category id is saved in imgCat before launching the chooser, because the picked image
    // comes back later through onResult without it. If no app can handle the intent, only a toast
    // is shown.
    box.addView(Ui.chip(a,"تغيير الصورة",false,new View.OnClickListener(){public void onClick(View v){imgCat=c.id;Intent i=new Intent(Intent.ACTION_GET_CONTENT);i.setType("image/*");try{a.startActivityForResult(Intent.createChooser(i,"اختر صورة"),RQ_CATIMG);}catch(Exception e){sc.toast("تعذّر فتح المعرض");}}}));
    // The "default" chip appears only for base categories that carry an image; catReset deletes
    // the category document so the base definition applies again.
    if(c.img.length()>0&&S.isBase(c.id))box.addView(Ui.chip(a,"افتراضي",false,new View.OnClickListener(){public void onClick(View v){catReset(sc,c.id);}}),Ui.mar(Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT),3,0,0,0));
    wrap.addView(sc.box(box));
  }

  // The count is shown only once mods has loaded; while it is null the empty message below is
  // shown.
  wrap.addView(sc.sec("المشرفون"+(mods!=null?(" ("+mods.size()+")"):""),"＋ إضافة مشرف",new View.OnClickListener(){public void onClick(View v){addMod(sc);}}));
  if(mods==null||mods.isEmpty()){wrap.addView(sc.box(Ui.tv(a,"لا يوجد مشرفون بعد",13,Ui.M,false)));}
  else for(final Map<String,Object> m:mods){
    LinearLayout box=Ui.row(a);
    String when=S.ago((long)Fs.n(m,"at"));
    box.addView(Ui.tv(a,Fs.s(m,"name")+"\nمشرف منذ "+when,14,Ui.T,false),Ui.lpw(1));
    box.addView(Ui.chip(a,"إزالة",false,new View.OnClickListener(){public void onClick(View v){rmMod(sc,Fs.s(m,"id"));}}));
    wrap.addView(sc.box(box));
  }

  // البائعون الموثوقون
  wrap.addView(sc.sec("✅ البائعون الموثوقون ("+Rate.trusted.size()+")","＋ إضافة",new View.OnClickListener(){public void onClick(View v){addTrusted(sc);}}));
  if(Rate.trusted.isEmpty())wrap.addView(sc.box(Ui.tv(a,"لا يوجد بائعون موثوقون بعد",13,Ui.M,false)));
  else for(final String uid:new ArrayList<>(Rate.trusted)){
    String nm=uid,ct="";
    // Resolves display name and city from the cached users by uid. Without a match, or with users
    // null, the row shows the uid and no city line.
    if(users!=null)for(Map<String,Object> uu:users)if(uid.equals(Fs.s(uu,"uid"))){nm=Fs.s(uu,"name");ct=Fs.s(uu,"city");break;}
    LinearLayout box=Ui.row(a);
    box.addView(Ui.tv(a,nm+(ct.length()>0?"\n📍 "+ct:""),14,Ui.T,false),Ui.lpw(1));
    box.addView(Ui.chip(a,"فتح",false,new View.OnClickListener(){public void onClick(View v){a.go("seller",uid);}}),Ui.mar(Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT),3,0,3,0));
    box.addView(Ui.chip(a,"إزالة",false,new View.OnClickListener(){public void onClick(View v){setTrust(sc,null,uid,false);}}));
    wrap.addView(sc.box(box));
  }

  // The banned section is omitted entirely when the list is null or empty; each row shows only the
  // document id.
  if(bans!=null&&!bans.isEmpty()){
    wrap.addView(sc.sec("المحظورون ("+bans.size()+")",null,null));
    for(final Map<String,Object> bn:bans){
      LinearLayout box=Ui.row(a);
      box.addView(Ui.tv(a,Fs.s(bn,"id"),12,Ui.T,false),Ui.lpw(1));
      box.addView(Ui.chip(a,"رفع الحظر",false,new View.OnClickListener(){public void onClick(View v){unban(sc,Fs.s(bn,"id"));}}));
      wrap.addView(sc.box(box));
    }
  }
}

/**
 * Wraps the remote work in a runnable so the delete path can be gated by confirm while ignore runs
 * at once.
 */
static void repAct(final Screens sc,final String rid,final String adId,final boolean del){
  Runnable go=new Runnable(){public void run(){
    Bg.run(new Bg.Work<Boolean>(){public Boolean run() throws Exception{
      // A 404 on the ad delete is tolerated so a report on an already-removed ad can still be
      // cleared; any other error aborts before the report is touched.
      if(del){ try{Auth.delete("ads/"+Fs.enc(adId));}catch(Fs.Err e){if(e.code!=404)throw e;} }
      Auth.delete("reports/"+Fs.enc(rid));
      return true;}
    },new Bg.Ok<Boolean>(){public void ok(Boolean r){
      // After deleting an ad, drops its cached entry and clears the feed, category and selection
      // caches so no screen still lists it.
      if(del){S.cache.remove(adId);S.invalidateFeed();S.catData.clear();S.selData.clear();}
      // Removes the handled report from reps in place instead of refetching, so the panel updates
      // without a network round trip.
      for(Iterator<Map<String,Object>> it=reps.iterator();it.hasNext();)if(Fs.s(it.next(),"id").equals(rid))it.remove(); // إزالة محلية بدون إعادة جلب
      sc.toast(del?"تم حذف الإعلان":"تم التجاهل"); sc.a.render();
    }},new Bg.Fail(){public void err(Exception e){sc.fail(e);}});
  }};
  // Only the destructive path asks for confirmation.
  if(del)confirm(sc,"حذف الإعلان نهائياً؟",go); else go.run();
}

/** تبديل إخفاء الإعلان أو إظهاره. */
static void hide(final Screens sc,final Ad ad){
  // The new state is computed up front, but ad.hidden is only changed in the success callback. A
  // failed write therefore leaves the local ad unchanged.
  final boolean hidden=!ad.hidden;
  Bg.run(new Bg.Work<Boolean>(){public Boolean run() throws Exception{
    Map<String,Object> p=new LinkedHashMap<>();p.put("hidden",hidden);
    // The update mask names only "hidden", so the write is meant to change just that field of the
    // ad document.
    Auth.patchMasked("ads/"+Fs.enc(ad.id),p,Arrays.asList("hidden"));
    return true;}
  },new Bg.Ok<Boolean>(){public void ok(Boolean r){
    ad.hidden=hidden;S.invalidateFeed();S.catData.clear();S.selData.clear();
    sc.toast(hidden?"تم إخفاء الإعلان":"تم إظهار الإعلان");sc.a.render();
  }},new Bg.Fail(){public void err(Exception e){sc.fail(e);}});
}

static void ban(final Screens sc,final String uid){
  // An empty uid and this one fixed uid are refused with a toast before any dialog opens.
  if(uid.length()==0||uid.equals("ADMIN_UID_PLACEHOLDER")){sc.toast("غير ممكن");return;}
  confirm(sc,"حظر هذا البائع من النشر والمراسلة؟",new Runnable(){public void run(){
    Bg.run(new Bg.Work<Boolean>(){public Boolean run() throws Exception{
      // The ban document is keyed by the user's uid and records the time and a fixed "admin"
      // reason.
      Map<String,Object> p=new LinkedHashMap<>();p.put("at",System.currentTimeMillis());p.put("reason","admin");
      // On success bans is set to null without rendering; the banned list is refetched on the next
      // panel render.
      Auth.patch("banned/"+Fs.enc(uid),p);return true;}
    },new Bg.Ok<Boolean>(){public void ok(Boolean r){bans=null;sc.toast("تم حظر المستخدم ⛔");}},new Bg.Fail(){public void err(Exception e){sc.fail(e);}});
  }});
}

static void unban(final Screens sc,final String uid){
  confirm(sc,"رفع الحظر؟",new Runnable(){public void run(){
    // On success the matching entry is dropped from bans in place, then the panel re-renders.
    Bg.run(new Bg.Work<Boolean>(){public Boolean run() throws Exception{ Auth.delete("banned/"+Fs.enc(uid));return true; }
    },new Bg.Ok<Boolean>(){public void ok(Boolean r){for(Iterator<Map<String,Object>> it=bans.iterator();it.hasNext();)if(Fs.s(it.next(),"id").equals(uid))it.remove();sc.toast("تم رفع الحظر");sc.a.render();}},new Bg.Fail(){public void err(Exception e){sc.fail(e);}});
  }});
}

// منح شارة البائع الموثوق أو إزالتها
static void setTrust(final Screens sc,final Dialog sh,final String uid,final boolean on){
  // sh is the search sheet when granting and null when removing from the panel list; it is
  // dismissed only if present.
  Bg.run(new Bg.Work<Boolean>(){public Boolean run() throws Exception{ Rate.setTrusted(uid,on); return true; }
  },new Bg.Ok<Boolean>(){public void ok(Boolean r){if(sh!=null)sh.dismiss();sc.toast(on?"تم منح الشارة ✓":"تمت إزالة الشارة ✓");sc.a.render();}},new Bg.Fail(){public void err(Exception e){sc.fail(e);}});
}

/** منح توثيق بائع بالبحث بالاسم/المدينة/الهاتف. */
static void addTrusted(final Screens sc){
  final MainAct a=sc.a;
  LinearLayout c=Ui.col(a);
  c.addView(Ui.tv(a,"منح شارة «بائع موثوق»",17,Ui.T,true));
  c.addView(Ui.tv(a,"ابحث بالاسم أو المدينة أو الرقم.",12,Ui.M,false));
  // The query is matched against name, city and whatsapp joined together, lower-cased.
  final EditText q=Ui.edit(a,"ابحث…",1);
  c.addView(q,Ui.mar(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT),0,8,0,0));
  final LinearLayout dst=Ui.col(a); c.addView(dst);
  final Dialog sh=Ui.sheet(a,c);
  // Rebuilds the result list from the cached users on each call; it does nothing while users is
  // still null, since the spinner covers that case.
  final Runnable fill=new Runnable(){public void run(){
    dst.removeAllViews(); if(users==null)return;
    String nq=q.getText().toString().trim().toLowerCase(); int n=0;
    for(final Map<String,Object> uu:users){
      final String uid=Fs.s(uu,"uid");
      // Skips entries with no uid and users already trusted, so only grantable users appear.
      if(uid.length()==0||Rate.isTrusted(uid))continue;
      String blob=(Fs.s(uu,"name")+" "+Fs.s(uu,"city")+" "+Fs.s(uu,"whatsapp")).toLowerCase();
      if(nq.length()>0&&!blob.contains(nq))continue;
      // n is counted before a row is built, so at most 30 rows appear. With 31 matches the 31st
      // sets n to 31 and breaks. The "no results" line shows only when nothing matched.
      if(++n>30)break;
      LinearLayout row=Ui.row(a); row.setPadding(0,Ui.dp(6),0,Ui.dp(6));
      row.addView(Ui.tv(a,Fs.s(uu,"name")+"\n"+Fs.s(uu,"city"),13,Ui.T,false),Ui.lpw(1));
      row.addView(Ui.chip(a,"منح",false,new View.OnClickListener(){public void onClick(View v){setTrust(sc,sh,Fs.s(uu,"uid"),true);}}));
      dst.addView(row);
    }
    if(n==0)dst.addView(sc.empty("لا نتائج"));
  }};
  // Every edit of the query re-runs fill, so filtering happens locally with no extra fetch.
  q.addTextChangedListener(new TextWatcher(){ public void afterTextChanged(Editable s){fill.run();} public void beforeTextChanged(CharSequence s,int start,int count,int after){} public void onTextChanged(CharSequence s,int start,int before,int count){}});
  // Reuses the cached users if present; otherwise it shows a spinner, fetches up to 200 users,
  // caches them and fills. A failure replaces the spinner with the error text.
  if(users!=null)fill.run(); else{
    dst.addView(sc.spin());
    Bg.run(new Bg.Work<List<Map<String,Object>>>(){public List<Map<String,Object>> run() throws Exception{return list("users",200,null);}
    },new Bg.Ok<List<Map<String,Object>>>(){public void ok(List<Map<String,Object>> r){users=r;fill.run();}},new Bg.Fail(){public void err(Exception e){dst.removeAllViews();dst.addView(sc.empty(Auth.arErr(e)));}});
  }
}

// تعيين مشرف بالبحث في قائمة المستخدمين
static void addMod(final Screens sc){
  final MainAct a=sc.a;
  LinearLayout c=Ui.col(a);
  c.addView(Ui.tv(a,"تعيين مشرف",17,Ui.T,true));
  c.addView(Ui.tv(a,"يجب أن يكون المستخدم مسجلاً في التطبيق. ابحث بالاسم أو رقم الواتساب.",12,Ui.M,false));
  final EditText q=Ui.edit(a,"ابحث…",1);
  c.addView(q,Ui.mar(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT),0,8,0,0));
  final LinearLayout dst=Ui.col(a); c.addView(dst);
  final Dialog sh=Ui.sheet(a,c);
  final Runnable fill=new Runnable(){public void run(){
    dst.removeAllViews(); if(users==null)return;
    String nq=q.getText().toString().trim().toLowerCase(); int n=0;
    // Collects current moderator ids so existing moderators are left out of the results; with mods
    // null nothing is excluded.
    Set<String> modIds=new HashSet<>();
    if(mods!=null)for(Map<String,Object> md:mods)modIds.add(Fs.s(md,"id"));
    for(final Map<String,Object> uu:users){
      String uid=Fs.s(uu,"uid");
      // This fixed uid and users already in modIds are never offered for appointment.
      if(uid.equals("ADMIN_UID_PLACEHOLDER")||modIds.contains(uid))continue;
      // Unlike the trusted-seller search, the city is not part of the matched text here, only name
      // and whatsapp.
      String blob=(Fs.s(uu,"name")+" "+Fs.s(uu,"whatsapp")).toLowerCase();
      if(nq.length()>0&&!blob.contains(nq))continue;
      if(++n>30)break;
      LinearLayout row=Ui.row(a); row.setPadding(0,Ui.dp(6),0,Ui.dp(6));
      // The whatsapp number is prefixed to the city line only when Auth.isAdm() is true.
      row.addView(Ui.tv(a,Fs.s(uu,"name")+"\n"+(Auth.isAdm()?Fs.s(uu,"whatsapp")+" · ":"")+Fs.s(uu,"city"),13,Ui.T,false),Ui.lpw(1));
      row.addView(Ui.chip(a,"تعيين",false,new View.OnClickListener(){public void onClick(View v){setMod(sc,sh,uu);}}));
      dst.addView(row);
    }
    if(n==0)dst.addView(sc.empty("لا نتائج"));
  }};
  q.addTextChangedListener(new TextWatcher(){ public void afterTextChanged(Editable s){fill.run();} public void beforeTextChanged(CharSequence s,int start,int count,int after){} public void onTextChanged(CharSequence s,int start,int before,int count){}});
  if(users!=null)fill.run(); else{
    dst.addView(sc.spin());
    Bg.run(new Bg.Work<List<Map<String,Object>>>(){public List<Map<String,Object>> run() throws Exception{return list("users",200,null);}
    },new Bg.Ok<List<Map<String,Object>>>(){public void ok(List<Map<String,Object>> r){users=r;fill.run();}},new Bg.Fail(){public void err(Exception e){dst.removeAllViews();dst.addView(sc.empty(Auth.arErr(e)));}});
  }
}

static void setMod(final Screens sc,final Dialog sh,final Map<String,Object> u){
  // The prompt uses the user's name, or a generic phrase when the name is empty.
  confirm(sc,"تعيين "+(Fs.s(u,"name").length()>0?Fs.s(u,"name"):"هذا المستخدم")+" مشرفاً؟",new Runnable(){public void run(){
    Bg.run(new Bg.Work<Boolean>(){public Boolean run() throws Exception{
      Map<String,Object> p=new LinkedHashMap<>();p.put("uid",Fs.s(u,"uid"));
      p.put("name",Fs.s(u,"name"));p.put("at",System.currentTimeMillis());p.put("by",Auth.uid());
      // The moderator document is keyed by the user's uid and records name, time and the
      // appointing uid.
      Auth.patch("mods/"+Fs.enc(Fs.s(u,"uid")),p);return true;}
    },new Bg.Ok<Boolean>(){public void ok(Boolean r){mods=null;sh.dismiss();sc.toast("تم تعيين المشرف ✓");sc.a.render();}},new Bg.Fail(){public void err(Exception e){sc.fail(e);}});
  }});
}

static void rmMod(final Screens sc,final String uid){
  confirm(sc,"إزالة صلاحية المشرف؟",new Runnable(){public void run(){
    Bg.run(new Bg.Work<Boolean>(){public Boolean run() throws Exception{
      Auth.delete("mods/"+Fs.enc(uid));return true;}
    },new Bg.Ok<Boolean>(){public void ok(Boolean r){for(Iterator<Map<String,Object>> it=mods.iterator();it.hasNext();)if(Fs.s(it.next(),"id").equals(uid))it.remove();sc.toast("تمت الإزالة");sc.a.render();}},new Bg.Fail(){public void err(Exception e){sc.fail(e);}});
  }});
}

// إضافة مدينة إلى المستند settings/cities (حقل names مفصول بسطور)
static void cityForm(final Screens sc){
  final MainAct a=sc.a;
  // Guard repeated inside the form, since only the admin branch of the panel offers the button.
  if(!Auth.isAdm())return; // للإداري فقط
  LinearLayout c=Ui.col(a);
  c.addView(Ui.tv(a,"إضافة مدينة أو قرية",17,Ui.T,true));
  c.addView(Ui.tv(a,"تظهر عند الجميع في قوائم المدن خلال ساعات (الكاش 6 ساعات) بدون تحديث التطبيق.",12,Ui.M,false));
  final EditText name=Ui.edit(a,"اسم المدينة أو القرية",1);
  c.addView(name,Ui.mar(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT),0,8,0,0));
  final TextView ok=Ui.btn(a,"إضافة",Ui.O,0xFFFFFFFF,null);
  c.addView(ok,Ui.mar(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT),0,10,0,0));
  final Dialog sh=Ui.sheet(a,c);
  ok.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
    // تنظيف الاسم من المحارف الخطرة، وقصّه إلى 30 محرفاً، ورفض الاسم المحجوز
    String nm=name.getText().toString().replaceAll("[<>\"'&`\\\\\\n\\r,،|]","").replaceAll("\\s+"," ").trim(); // الحروف العربية لا تُمسّ
    // Truncation happens after cleanup. The 2-character minimum is checked on the result, so a
    // name made only of stripped characters is rejected.
    if(nm.length()>30)nm=nm.substring(0,30);
    if(nm.length()<2){sc.toast("اكتب اسماً صحيحاً");return;}
    // "أخرى" is refused because the saved list excludes that entry.
    if(nm.equals("أخرى")){sc.toast("الاسم غير مسموح");return;}
    // The button stays disabled until the callback so a second tap cannot start a parallel write.
    ok.setEnabled(false);ok.setText("⏳");
    final String city=nm;
    Bg.run(new Bg.Work<String>(){public String run() throws Exception{
      // قراءة طازجة بالمصادقة — لا نلمس الكاش إلا بعد نجاح الكتابة
      Map<String,Object> cur=Fs.fromDoc(Auth.getAuthed("settings/cities"));
      List<String> base=new ArrayList<>();
      // Accepts the names field or a list field, either as one delimited string (newline, comma,
      // Arabic comma or pipe) or as an array. With neither, it starts from the current local
      // cities.
      Object rawNames=cur.get("names"); if(rawNames==null)rawNames=cur.get("list");
      if(rawNames instanceof String)for(String t:((String)rawNames).split("[\\n,،|]+"))base.add(t.trim());
      else if(rawNames instanceof List)for(Object o:(List<?>)rawNames)base.add(String.valueOf(o).trim());
      else base.addAll(S.citiesNoOther()); // مستند بلا أسماء: ابنِ القائمة من المدن الحالية
      // Empty entries and "أخرى" are removed before the duplicate and size checks.
      List<String> clean=new ArrayList<>(); for(String t:base)if(t.length()>0&&!t.equals("أخرى"))clean.add(t); // استبعاد الفارغ و«أخرى»
      // The duplicate check is an exact string match on the cleaned name; the result code is
      // turned into a toast on the UI thread.
      if(clean.contains(city))return "EXISTS";
      // With 79 names already stored the add is refused, so the list tops out at 79: 78 existing
      // plus the new one.
      if(clean.size()>=79)return "MAX"; // عدّاد المدن (بلا أخرى)
      clean.add(city);
      StringBuilder sb=new StringBuilder();
      // The stored format is one name per line, which the split above reads back.
      for(String t:clean)sb.append(sb.length()>0?"\n":"").append(t);
      Map<String,Object> p=new LinkedHashMap<>();p.put("names",sb.toString());p.put("updatedAt",new Fs.Ts(System.currentTimeMillis()));
      // The mask limits the patch to names and updatedAt, leaving other fields of the settings
      // document as they are.
      Auth.patchMasked("settings/cities",p,Arrays.asList("names","updatedAt"));
      // Local state and the stored cache and its timestamp are updated only after the write
      // succeeded.
      S.cityApply(clean); // نجحت الكتابة: طبّق القائمة محلياً
      Store.put("cities1n",new JSONArray(S.citiesNoOther()).toString());Store.putL("citiesAt",System.currentTimeMillis());
      return "OK";}
    },new Bg.Ok<String>(){public void ok(String r){
      // Every outcome re-enables the button; only "OK" closes the sheet.
      ok.setEnabled(true);ok.setText("إضافة");
      if(r.equals("EXISTS")){sc.toast("موجودة مسبقاً");return;}
      if(r.equals("MAX")){sc.toast("وصلت للحد الأقصى للمدن");return;}
      sh.dismiss(); sc.toast("تمت إضافة "+city+" ✓");
      a.render();
    }},new Bg.Fail(){public void err(Exception e){ok.setEnabled(true);ok.setText("إضافة");sc.fail(e);}});
  }});
}

static void catForm(final Screens sc,final Map<String,Object> ed){
 final MainAct a=sc.a;
 LinearLayout c=Ui.col(a);
 c.addView(Ui.tv(a,(ed!=null?"تعديل":"إضافة")+" قسم",17,Ui.T,true));
 c.addView(Ui.label(a,"اسم القسم"));
 final EditText name=Ui.edit(a,"",1); if(ed!=null)name.setText(Fs.s(ed,"name"));
 c.addView(name);
 c.addView(Ui.label(a,"أيقونة (إيموجي واحد)"));
 final EditText icon=Ui.edit(a,"",1); icon.setText(ed!=null?Fs.s(ed,"icon"):"📦");
 c.addView(icon);
 c.addView(Ui.label(a,"الأقسام الفرعية (افصل بفاصلة، اختياري)"));
 final EditText subs=Ui.edit(a,"مثال: نوع 1، نوع 2",3);
 // Existing sub-categories are shown joined with an Arabic comma so they round-trip through the
 // split on save.
 if(ed!=null&&ed.get("subs") instanceof List){StringBuilder s=new StringBuilder();for(Object o:(List<?>)ed.get("subs")){s.append(s.length()>0?"، ":"").append(o);}subs.setText(s.toString());}
 c.addView(subs);
 final TextView save=Ui.btn(a,"حفظ",Ui.P,0xFFFFFFFF,null);
 c.addView(save,Ui.mar(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT),0,12,0,0));
 final Dialog sh=Ui.sheet(a,c);
 save.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
  final String nm=name.getText().toString().trim(); if(nm.length()==0){sc.toast("اكتب اسم القسم");return;}
  List<String> sl=new ArrayList<>();
  // Splits on comma, Arabic comma or newline and drops blanks. The while loop that follows keeps
  // the first 15 entries.
  for(String s:subs.getText().toString().split("[,،\\n]"))if(s.trim().length()>0)sl.add(s.trim());
  while(sl.size()>15)sl.remove(sl.size()-1);
  // Each remaining sub-category is truncated to 40 characters.
  for(int i=0;i<sl.size();i++)if(sl.get(i).length()>40)sl.set(i,sl.get(i).substring(0,40));
  final String id=ed!=null?Fs.s(ed,"id"):"";
  // A name equal to any base category name is refused; the second loop refuses a dynamic name only
  // when it belongs to another id, so renaming to the same name while editing passes.
  for(String[] bc:Data.BASE)if(bc[1].equals(nm)){sc.toast("هذا القسم موجود");return;}
  for(Map<String,Object> dc:S.dynCats)if(Fs.s(dc,"name").equals(nm)&&!Fs.s(dc,"id").equals(id)){sc.toast("هذا القسم موجود");return;}
  // A blank icon falls back to the box emoji.
  final String ic=icon.getText().toString().trim().length()>0?icon.getText().toString().trim():"📦";
  save.setEnabled(false);save.setText("⏳");
  Bg.run(new Bg.Work<Boolean>(){public Boolean run() throws Exception{
   // A new id is "c" plus System.nanoTime() mod 100000000 in base 36. For example, 12345678 gives
   // "c7clzi". A negative value keeps its "-", which the replace turns into "x".
   String nid=id.length()>0?id:("c"+Long.toString(System.nanoTime()%100000000L,36).replaceAll("[^a-z0-9]","x"));
   Map<String,Object> p=new LinkedHashMap<>();p.put("name",nm);p.put("icon",ic);p.put("subs",new ArrayList<>(sl));
   // An existing positive ord is reused when editing; new categories, or ones without ord, get the
   // current time.
   p.put("ord",ed!=null&&Fs.n(ed,"ord")>0?(long)Fs.n(ed,"ord"):System.currentTimeMillis()); // ord موجود لا يُعاد ضبطه عند التعديل
   p.put("at",System.currentTimeMillis());p.put("by",Auth.uid());
   // Copies the existing image into the payload so saving the form keeps the category picture.
   if(ed!=null&&Fs.s(ed,"img").length()>0)p.put("img",Fs.s(ed,"img")); // الإبقاء على صورة القسم عند التعديل
   Auth.patch("cats/"+Fs.enc(nid),p);
   // After the write the category cache is emptied and its timestamp zeroed before reloading, all
   // inside the background task.
   S.dynCats=new ArrayList<>();Store.putL("catsAt",0);S.loadCats();return true;}
  },new Bg.Ok<Boolean>(){public void ok(Boolean r){sh.dismiss();sc.toast("تم الحفظ ✓");a.render();}},
    new Bg.Fail(){public void err(Exception e){save.setEnabled(true);save.setText("حفظ");sc.fail(e);}});
 }});
}

/**
 * Deleting the document is the whole removal.
 */
static void catDel(final Screens sc,final String id){
  delCat(sc,id,"حذف القسم؟ الإعلانات الموجودة فيه ستظهر ضمن قسم (أخرى).","تم الحذف");
}

/**
 * For a base category the document holds only overrides such as the image, so deleting it is how
 * the default is restored.
 */
static void catReset(final Screens sc,final String id){
  delCat(sc,id,"إرجاع الصورة الافتراضية؟","تم");
}

/**
 * Shared by catDel and catReset: same delete-and-reload sequence, with the caller's prompt and
 * success message.
 */
static void delCat(final Screens sc,final String id,String msg,final String done){
  confirm(sc,msg,new Runnable(){public void run(){
    Bg.run(new Bg.Work<Boolean>(){public Boolean run() throws Exception{
      Auth.delete("cats/"+Fs.enc(id));
      S.dynCats=new ArrayList<>();Store.putL("catsAt",0);S.loadCats();return true;}
    },new Bg.Ok<Boolean>(){public void ok(Boolean r){sc.toast(done);sc.a.render();}},new Bg.Fail(){public void err(Exception e){sc.fail(e);}});
  }});
}

/**
 * Category id awaiting a picked image; set by the chip in screen() and read once in onResult.
 */
static String imgCat="";
static void onResult(final Screens sc,int rq,int rc,Intent d){
  // Proceeds only for this request code, a successful result, a returned URI and a pending
  // category id.
  if(rq==RQ_CATIMG&&rc==Activity.RESULT_OK&&d!=null&&d.getData()!=null&&imgCat.length()!=0){
    final String id=imgCat; final Uri u=d.getData(); imgCat="";
    sc.toast("⏳ جاري الحفظ…");
    Bg.run(new Bg.Work<Boolean>(){public Boolean run() throws Exception{
      // Reads the whole stream into memory in 8 KB chunks before decoding.
      InputStream is=sc.a.getContentResolver().openInputStream(u);
      ByteArrayOutputStream bo=new ByteArrayOutputStream(); byte[] tmp=new byte[8192]; int n;
      while((n=is.read(tmp))>0)bo.write(tmp,0,n); is.close();
      // A null decode result is turned into an exception so the failure path shows an error toast.
      Bitmap bmp=Img.decode(bo.toByteArray(),160); if(bmp==null)throw new Exception("bad");
      // Encodes with a longest side of 160 and retries at 110 if the data URI is over 44000
      // characters. If it is still too long, it fails with the BIGIMG code, which the error toast
      // checks for.
      String uri=webpUri(bmp,160); if(uri.length()>44000)uri=webpUri(bmp,110);
      if(uri.length()>44000)throw new Fs.Err("BIGIMG",0);
      // The rest of the document comes from the matching dynamic category if there is one,
      // otherwise from S.cat(id).
      S.Cat cc=S.cat(id); Map<String,Object> ed=null;
      for(Map<String,Object> x:S.dynCats)if(Fs.s(x,"id").equals(id))ed=x;
      Map<String,Object> p=new LinkedHashMap<>();
      p.put("name",ed!=null?Fs.s(ed,"name"):cc.name);
      p.put("icon",ed!=null&&Fs.s(ed,"icon").length()>0?Fs.s(ed,"icon"):cc.icon);
      List<Object> sl=new ArrayList<>(); if(ed!=null&&ed.get("subs") instanceof List)sl.addAll((List<?>)ed.get("subs"));
      p.put("subs",sl); p.put("img",uri);
      // Keeps the category's existing positive ord so a new image does not change its position.
      p.put("ord",ed!=null&&Fs.n(ed,"ord")>0?(long)Fs.n(ed,"ord"):System.currentTimeMillis()); // الحفظ لا يُعيد ضبط الترتيب
      p.put("at",System.currentTimeMillis());p.put("by",Auth.uid());
      Auth.patch("cats/"+Fs.enc(id),p);
      S.dynCats=new ArrayList<>();Store.putL("catsAt",0);S.loadCats();return true;}
    },new Bg.Ok<Boolean>(){public void ok(Boolean r){sc.toast("تم تحديث الصورة ✓");sc.a.render();}},
      new Bg.Fail(){public void err(Exception e){
        // BIGIMG gets a specific "image too complex" message; other errors go through Auth.arErr.
        sc.toast("BIGIMG".equals(e.getMessage())?"الصورة معقدة، جرّب صورة أبسط":Auth.arErr(e));}});
  }
}

/**
 * Scales so the longer side is at most maxSide and never enlarges. For example, 800x600 with
 * maxSide=160 gives r=0.2 and 160x120, and each side is at least 1 pixel. The result is WEBP at
 * quality 85, returned as a base64 data URI.
 */
static String webpUri(Bitmap b,int maxSide){int w=b.getWidth(),h=b.getHeight();float r=Math.min(1f,(float)maxSide/Math.max(w,h));
  Bitmap s=Bitmap.createScaledBitmap(b,Math.max(1,Math.round(w*r)),Math.max(1,Math.round(h*r)),true);
  ByteArrayOutputStream bo=new ByteArrayOutputStream();
  s.compress(Bitmap.CompressFormat.WEBP,85,bo);
  return "data:image/webp;base64,"+Base64.encodeToString(bo.toByteArray(),Base64.NO_WRAP);}

// ============== الصيدليات المناوبة ==============
static void pharmForm(final Screens sc,final Map<String,Object> ph,String defCity){
  final MainAct a=sc.a;
  LinearLayout c=Ui.col(a);
  c.addView(Ui.tv(a,(ph!=null?"تعديل":"إضافة")+" صيدلية مناوبة",17,Ui.T,true));
  c.addView(Ui.label(a,"المدينة"));
  // The city defaults to the edited record's city, else defCity, else the first entry of S.CITIES.
  final Spinner city=sc.spinner(S.CITIES,ph!=null?Fs.s(ph,"city"):(defCity.length()>0?defCity:S.CITIES.get(0)));
  c.addView(city);
  c.addView(Ui.label(a,"اسم الصيدلية"));
  final EditText name=Ui.edit(a,"",1); if(ph!=null)name.setText(Fs.s(ph,"name"));
  c.addView(name);
  c.addView(Ui.label(a,"الموقع / الحي"));
  final EditText area=Ui.edit(a,"",1); if(ph!=null)area.setText(Fs.s(ph,"area"));
  c.addView(area);
  c.addView(Ui.label(a,"رقم الهاتف"));
  String curPh=ph!=null?Fs.s(ph,"phone"):"";
  // Account.cc extracts the country code from the stored phone; the spinner preselects the first
  // S.CC entry with that code.
  String curCc=Account.cc(curPh);
  List<String> ccItems=new ArrayList<>(); String ccSel=null;
  // Each spinner item is label, space, code, so the code is the text after the last space when
  // saving.
  for(String[] country:S.CC){String s=country[1]+" "+country[0];ccItems.add(s);if(country[0].equals(curCc)&&ccSel==null)ccSel=s;}
  final Spinner ccSpin=sc.spinner(ccItems,ccSel);
  final EditText epn=Ui.edit(a,"",1);epn.setInputType(InputType.TYPE_CLASS_PHONE);
  // The number field shows the phone without its country-code prefix when the stored value starts
  // with it.
  epn.setText(curPh.startsWith(curCc)?curPh.substring(curCc.length()):curPh);
  LinearLayout pr=Ui.row(a);
  pr.addView(ccSpin,Ui.mar(Ui.lpw(1.2f),0,0,4,0));
  pr.addView(epn,Ui.mar(Ui.lpw(2),4,0,0,0));
  c.addView(pr);
  final SimpleDateFormat dfmt=new SimpleDateFormat("yyyy-MM-dd",Locale.US);
  c.addView(Ui.label(a,"من تاريخ (yyyy-mm-dd)"));
  final EditText fd=Ui.edit(a,"2026-01-31",1);
  // New records default both dates to today; edited ones show their stored fromDay and toDay.
  long tFrom=ph!=null?(long)Fs.n(ph,"fromDay"):System.currentTimeMillis();
  fd.setText(dfmt.format(new Date(tFrom)));
  c.addView(fd);
  c.addView(Ui.label(a,"إلى تاريخ (yyyy-mm-dd)"));
  final EditText td=Ui.edit(a,"2026-01-31",1);
  long tTo=ph!=null?(long)Fs.n(ph,"toDay"):System.currentTimeMillis();
  td.setText(dfmt.format(new Date(tTo)));
  c.addView(td);
  c.addView(Ui.label(a,"ملاحظة (اختياري)"));
  final EditText note=Ui.edit(a,"",1); if(ph!=null)note.setText(Fs.s(ph,"note"));
  c.addView(note);
  final TextView save=Ui.btn(a,"حفظ",Ui.P,0xFFFFFFFF,null);
  c.addView(save,Ui.mar(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT),0,12,0,0));
  final Dialog sh=Ui.sheet(a,c);
  save.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
   // Keeps digits only and strips leading zeros, so "0933 123" becomes "933123", which is then
   // checked to be at least 6 digits.
   String nm=name.getText().toString().trim(),digits=epn.getText().toString().replaceAll("\\D","").replaceFirst("^0+","");
   if(nm.length()==0){sc.toast("اكتب اسم الصيدلية");return;}
   if(digits.length()<6){sc.toast("رقم الهاتف غير صحيح");return;}
   long f,t;
   try{f=dfmt.parse(fd.getText().toString().trim()).getTime();t=dfmt.parse(td.getText().toString().trim()).getTime();
     // Moves the end date to 23:59:59 of that day by adding 86,400,000 ms minus 1,000 ms. Any
     // parse failure stops with a date toast.
     t+=24*3600000L-1000L;}catch(Exception e){sc.toast("تحقق من التاريخ");return;}
   // A range whose end falls before its start is refused.
   if(t<f){sc.toast("تحقق من التاريخ");return;}
   String code=(String)ccSpin.getSelectedItem();code=code.substring(code.lastIndexOf(' ')+1); // كود الدولة هو آخر جزء من عنصر القائمة
   final Map<String,Object> p=new LinkedHashMap<>();
   p.put("city",city.getSelectedItem());p.put("name",nm);p.put("area",area.getText().toString().trim());
   p.put("phone",code+digits);p.put("fromDay",f);p.put("toDay",t);
   p.put("note",note.getText().toString().trim());p.put("updatedBy",Auth.uid());p.put("updatedAt",System.currentTimeMillis());
   save.setEnabled(false);save.setText("⏳");
   // An existing id updates that document; no id creates a new one in pharmacies.
   final String pid=ph!=null?Fs.s(ph,"id"):"";
   Bg.run(new Bg.Work<Boolean>(){public Boolean run() throws Exception{
     if(pid.length()>0)Auth.patch("pharmacies/"+Fs.enc(pid),p);
     else Auth.create("pharmacies",p);
     // Clears the in-memory pharmacy list and its stored cache so the next view reloads.
     S.pharm=null;Store.del("ph2n");return true;}
   },new Bg.Ok<Boolean>(){public void ok(Boolean r){sc.pcity=(String)p.get("city");sh.dismiss();sc.toast("تم الحفظ ✓");a.render();}},
     new Bg.Fail(){public void err(Exception e){save.setEnabled(true);save.setText("حفظ");sc.fail(e);}});
  }});
}

static void pharmDel(final Screens sc,final String id){
  confirm(sc,"حذف هذه الصيدلية؟",new Runnable(){public void run(){
    Bg.run(new Bg.Work<Boolean>(){public Boolean run() throws Exception{
      // Same cache clearing as saving, done after the delete succeeded.
      Auth.delete("pharmacies/"+Fs.enc(id));S.pharm=null;Store.del("ph2n");return true;}
    },new Bg.Ok<Boolean>(){public void ok(Boolean r){sc.toast("تم الحذف");sc.a.render();}},new Bg.Fail(){public void err(Exception e){sc.fail(e);}});
  }});
}

// ============== الأسعار (مستند موحّد settings/prices) ==============
static void pricesForm(final Screens sc){
  final MainAct a=sc.a;
  // With no prices loaded the form starts from an empty map, so every field is blank.
  final Map<String,Object> cur=S.prices!=null?S.prices:new HashMap<String,Object>();
  LinearLayout c=Ui.col(a);
  c.addView(Ui.tv(a,"تحديث الأسعار",17,Ui.T,true));
  c.addView(Ui.label(a,"الوحدة / العملة (مثلاً: ليرة سورية جديدة)"));
  final EditText currency=Ui.edit(a,"",1); currency.setText(Fs.s(cur,"cur").length()>0?Fs.s(cur,"cur"):"ليرة سورية جديدة");
  c.addView(currency);
  final Map<String,EditText> fld=new LinkedHashMap<>();
  c.addView(Ui.label(a,"⛽ المحروقات"));
  // Fields are added from Screens.PF and Screens.PR in order; fld maps each price key to its
  // input.
  for(String[] f:Screens.PF)addNum(a,c,fld,cur,f);
  c.addView(Ui.label(a,"💱 الصرف"));
  for(String[] f:Screens.PR)addNum(a,c,fld,cur,f);
  c.addView(Ui.label(a,"ملاحظة (اختياري)"));
  final EditText note=Ui.edit(a,"",1); note.setText(Fs.s(cur,"note"));
  c.addView(note);
  c.addView(Ui.label(a,"المصدر (اختياري)"));
  final EditText src=Ui.edit(a,"",1); src.setText(Fs.s(cur,"source"));
  c.addView(src);
  final TextView save=Ui.btn(a,"حفظ",Ui.P,0xFFFFFFFF,null);
  c.addView(save,Ui.mar(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT),0,12,0,0));
  final Dialog sh=Ui.sheet(a,c);
  save.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
   final Map<String,Object> p=new LinkedHashMap<>();
   boolean any=false;
   // Blank fields are skipped, and any unparsable or out-of-range value aborts the whole save. The
   // range check is written so NaN fails it too.
   for(Map.Entry<String,EditText> en:fld.entrySet()){
     String t=en.getValue().getText().toString().trim();
     if(t.length()==0)continue;
     double d;try{d=Double.parseDouble(t);}catch(Exception e){sc.toast("رقم غير صحيح");return;}
     if(!(d>=0&&d<1e8)){sc.toast("رقم غير صحيح");return;}
     // Whole numbers are stored as long and others as double: "1500" becomes 1500L and "12.5"
     // stays 12.5.
     p.put(en.getKey(),d==Math.rint(d)?(Object)(long)d:(Object)d);any=true;
   }
   // At least one price must be filled; currency, note and source alone are not enough.
   if(!any){sc.toast("أدخل سعراً واحداً على الأقل");return;}
   p.put("cur",currency.getText().toString().trim());p.put("note",note.getText().toString().trim());p.put("source",src.getText().toString().trim());
   p.put("updatedAt",System.currentTimeMillis());p.put("updatedBy",Auth.uid());
   save.setEnabled(false);save.setText("⏳");
   Bg.run(new Bg.Work<Boolean>(){public Boolean run() throws Exception{
     // After the write the loaded flag and stored cache are cleared, then prices are reloaded in
     // the background task.
     Auth.patch("settings/prices",p);S.pricesLoaded=false;Store.del("pr2n");S.loadPrices(true);return true;}
   },new Bg.Ok<Boolean>(){public void ok(Boolean r){sh.dismiss();sc.toast("تم التحديث ✓");a.render();}},
     new Bg.Fail(){public void err(Exception e){save.setEnabled(true);save.setText("حفظ");sc.fail(e);}});
  }});
}

/**
 * f[0] is the key in the prices map and fld, and f[1] is the label shown above the field.
 */
static void addNum(MainAct a,LinearLayout c,Map<String,EditText> m,Map<String,Object> cur,String[] f){
  c.addView(Ui.tv(a,f[1],13,Ui.M,false));
  final EditText e=Ui.edit(a,"",1);e.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
  // Prefills only numeric values, showing whole numbers without a decimal part, so 2500.0 appears
  // as "2500".
  if(cur.get(f[0]) instanceof Number){double d=((Number)cur.get(f[0])).doubleValue();e.setText(d==Math.rint(d)?String.valueOf((long)d):String.valueOf(d));}
  c.addView(e);m.put(f[0],e);
}

}
