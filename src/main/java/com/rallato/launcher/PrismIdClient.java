/*
 * Signs in and registers against a web account service by fetching a form page, scraping its CSRF
 * token and posting form-encoded fields to a matching API endpoint. All requests share one
 * in-memory CookieManager, so the session cookies set by a login are what later calls send and
 * inspect. Redirects are never followed automatically: a 3xx answer is treated as possible success
 * and then confirmed by sessionValid, which re-fetches the login page. The constructor reloads
 * cookies from a tab-separated file that persist writes, both filtered through trustedDomain, and
 * sessionCookieHeader turns the stored cookies into a Cookie header string.
 */
package com.rallato.launcher;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PrismIdClient {
 /**
  * Each page/API pair is used together by submit: the page is fetched for its token and the API
  * receives the POST. LOGIN is also the URI under which cookies are stored and looked up.
  */
 private static final URI LOGIN=URI.create("https://accounts.example/prismid/login.php"),LOGIN_API=URI.create("https://accounts.example/prismid/api/login.php"),REGISTER=URI.create("https://accounts.example/prismid/create.php"),REGISTER_API=URI.create("https://accounts.example/prismid/api/register.php");
 /**
  * Captures the value of an input named csrf_token when name comes before value, with either quote
  * style; for name="csrf_token" value="abc" group 1 is abc.
  */
 private static final Pattern CSRF=Pattern.compile("name=[\\\"']csrf_token[\\\"']\\s+value=[\\\"']([^\\\"']+)",Pattern.CASE_INSENSITIVE);
 /**
  * A null store gives the default in-memory store, and this policy accepts only cookies whose
  * domain matches the host that sent them.
  */
 private final CookieManager cookies=new CookieManager(null,CookiePolicy.ACCEPT_ORIGINAL_SERVER);
 /**
  * Redirects are not followed so submit can see the 3xx status and Location header of the login
  * POST.
  */
 private final HttpClient http=HttpClient.newBuilder().cookieHandler(cookies).connectTimeout(Duration.ofSeconds(12)).followRedirects(HttpClient.Redirect.NEVER).build();
 private final Path sessionFile;
 PrismIdClient(Path sessionFile){this.sessionFile=sessionFile;restore();}
 /**
  * ok tells whether the operation succeeded, and message is text meant for the user.
  */
 record Result(boolean ok,String message) {}
 /**
  * Clearing cookies first stops an old session from making the form page redirect, which submit
  * would otherwise report as already connected.
  */
 Result login(String identifier,char[] password) throws Exception {cookies.getCookieStore().removeAll();return submit(LOGIN,LOGIN_API,Map.of("identifier",identifier,"password",new String(password)));}
 /**
  * File deletion errors are ignored, so the in-memory session is always cleared.
  */
 void logout(){cookies.getCookieStore().removeAll();try{Files.deleteIfExists(sessionFile);}catch(Exception ignored){}}
 /**
  * Joins non-expired cookies for LOGIN whose domain passes trustedDomain, giving "a=1; b=2";
  * returns an empty string when there are none.
  */
 String sessionCookieHeader(){var out=new StringBuilder();for(HttpCookie cookie:cookies.getCookieStore().get(LOGIN))if(!cookie.hasExpired()&&trustedDomain(cookie.getDomain())){if(out.length()>0)out.append("; ");out.append(cookie.getName()).append('=').append(cookie.getValue());}return out.toString();}
 /**
  * A null domain is accepted because a cookie set without a Domain attribute has none, and restore
  * passes null for a blank stored domain.
  */
 static boolean trustedDomain(String domain){return domain==null||domain.equalsIgnoreCase("accounts.example")||domain.equalsIgnoreCase(".accounts.example");}
 /**
  * No cookies means no request is made. A redirect from the login page counts as signed in.
  * Otherwise the result needs a 200 with no CSRF field, meaning no login form, and a logout word
  * in English or French.
  */
 boolean sessionValid() throws Exception {if(cookies.getCookieStore().getCookies().isEmpty())return false;var response=http.send(HttpRequest.newBuilder(LOGIN).timeout(Duration.ofSeconds(20)).GET().build(),HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));if(response.statusCode()>=300&&response.statusCode()<400)return true;var body=response.body().toLowerCase(Locale.ROOT);return response.statusCode()==200&&!CSRF.matcher(response.body()).find()&&(body.contains("logout")||body.contains("déconnexion")||body.contains("deconnexion"));}
 /**
  * Each line holds seven tab-separated fields: name, value, domain and path in Base64url, which
  * never contains a tab, then max-age, secure and httpOnly as plain text. Owner-only permissions
  * are applied where POSIX attributes are supported.
  */
 void persist() throws IOException {Files.createDirectories(sessionFile.getParent());var lines=new ArrayList<String>();for(HttpCookie cookie:cookies.getCookieStore().getCookies())if(!cookie.hasExpired()&&trustedDomain(cookie.getDomain()))lines.add(enc(cookie.getName())+"\t"+enc(cookie.getValue())+"\t"+enc(cookie.getDomain())+"\t"+enc(cookie.getPath())+"\t"+cookie.getMaxAge()+"\t"+cookie.getSecure()+"\t"+cookie.isHttpOnly());Files.write(sessionFile,lines,StandardCharsets.UTF_8,StandardOpenOption.CREATE,StandardOpenOption.TRUNCATE_EXISTING,StandardOpenOption.WRITE);try{Files.setPosixFilePermissions(sessionFile,PosixFilePermissions.fromString("rw-------"));}catch(UnsupportedOperationException ignored){}}
 /**
  * Lines without exactly seven fields are skipped, and a blank domain stays unset. Any decode or
  * parse failure discards the whole session through logout, including cookies already added from
  * earlier lines.
  */
 private void restore(){if(!Files.isRegularFile(sessionFile))return;try{for(var line:Files.readAllLines(sessionFile,StandardCharsets.UTF_8)){var p=line.split("\\t",-1);if(p.length!=7)continue;var cookie=new HttpCookie(dec(p[0]),dec(p[1]));var domain=dec(p[2]);var path=dec(p[3]);if(!trustedDomain(domain.isBlank()?null:domain))continue;if(!domain.isBlank())cookie.setDomain(domain);if(!path.isBlank())cookie.setPath(path);cookie.setMaxAge(Long.parseLong(p[4]));cookie.setSecure(Boolean.parseBoolean(p[5]));cookie.setHttpOnly(Boolean.parseBoolean(p[6]));cookies.getCookieStore().add(LOGIN,cookie);}}catch(Exception ignored){logout();}}
 /**
  * Null is written as an empty string, so a missing domain or path comes back blank.
  */
 private static String enc(String value){return Base64.getUrlEncoder().withoutPadding().encodeToString((value==null?"":value).getBytes(StandardCharsets.UTF_8));}
 /**
  * Invalid Base64 throws IllegalArgumentException, which restore catches.
  */
 private static String dec(String value){return new String(Base64.getUrlDecoder().decode(value),StandardCharsets.UTF_8);}
 /**
  * Local checks run before any network call: the two passwords must match, the username must be 3
  * to 24 letters, digits, dots, underscores or hyphens (so "ab" fails), and the password must have
  * at least 10 characters.
  */
 Result register(String username,String displayName,String email,char[] password,char[] confirm) throws Exception {if(!Arrays.equals(password,confirm))return new Result(false,"Les mots de passe diffèrent.");if(username==null||!username.matches("[A-Za-z0-9._-]{3,24}"))return new Result(false,"Le pseudo doit contenir 3 à 24 caractères valides.");if(password.length<10)return new Result(false,"Le mot de passe doit contenir au moins 10 caractères.");return submit(REGISTER,REGISTER_API,Map.of("username",username,"display_name",displayName,"email",email,"password",new String(password),"password_confirm",new String(confirm),"terms","1"));}
 /**
  * A redirect from the form page with a valid session ends here without posting. The LinkedHashMap
  * puts csrf_token first, ahead of the fields. After the POST, a relative Location such as /x is
  * resolved against the endpoint and counts as success only if the session is valid and the target
  * passes trustedRedirect. A non-redirect answer is a failure whose text is scraped from the page
  * when possible.
  */
 private Result submit(URI page,URI endpoint,Map<String,String> fields) throws Exception {var form=http.send(HttpRequest.newBuilder(page).timeout(Duration.ofSeconds(20)).GET().build(),HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));if(form.statusCode()>=300&&form.statusCode()<400&&sessionValid())return new Result(true,"Connecté.");if(form.statusCode()!=200)throw new IllegalStateException("PRISM ID indisponible ("+form.statusCode()+").");var token=CSRF.matcher(form.body());if(!token.find())throw new IllegalStateException("Jeton de sécurité PRISM ID introuvable.");var body=new LinkedHashMap<String,String>();body.put("csrf_token",token.group(1));body.putAll(fields);var response=http.send(HttpRequest.newBuilder(endpoint).timeout(Duration.ofSeconds(20)).header("Content-Type","application/x-www-form-urlencoded; charset=UTF-8").POST(HttpRequest.BodyPublishers.ofString(form(body))).build(),HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));if(response.statusCode()>=300&&response.statusCode()<400){var location=response.headers().firstValue("Location").orElse("");var destination=location.isBlank()?null:endpoint.resolve(location);return destination!=null&&acceptedRedirect(destination,sessionValid())?new Result(true,"Connexion PRISM ID établie."):new Result(false,"Identifiant ou mot de passe incorrect.");}var message=message(response.body());return new Result(false,message==null?"Connexion PRISM ID refusée.":message);}
 /**
  * Needs https and a host equal to the account host or its www form; port and path are not
  * checked.
  */
 static boolean trustedRedirect(URI destination){var host=destination.getHost();return "https".equalsIgnoreCase(destination.getScheme())&&host!=null&&(host.equalsIgnoreCase("accounts.example")||host.equalsIgnoreCase("www.accounts.example"));}
 static boolean acceptedRedirect(URI destination,boolean authenticated){return authenticated&&trustedRedirect(destination);}
 /**
  * Keys and values are URL-encoded as UTF-8 and joined with &; {"a":"x y"} gives a=x+y.
  */
 static String form(Map<String,String> values){var out=new StringBuilder();for(var e:values.entrySet()){if(out.length()>0)out.append('&');out.append(URLEncoder.encode(e.getKey(),StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(e.getValue(),StandardCharsets.UTF_8));}return out.toString();}
 /**
  * Takes the first p or div whose tag contains error or alert and captures 3 to 240 characters
  * before the next tag, collapsing whitespace: <div class="alert">  Bad   pass </div> gives "Bad
  * pass". Returns null when nothing matches.
  */
 private static String message(String html){var m=Pattern.compile("<(?:p|div)[^>]*(?:error|alert)[^>]*>\\s*([^<]{3,240})",Pattern.CASE_INSENSITIVE).matcher(html);return m.find()?m.group(1).trim().replaceAll("\\s+"," "):null;}
}
