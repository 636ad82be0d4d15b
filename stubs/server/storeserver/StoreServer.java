// Stand-in for the shop's real store server: a small local HTTP server that answers the app's requests from stubs/server/store-data.json.
package storeserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Answers the store API under http://127.0.0.1:{port}/ from the data file. Every answer is
 * computed from the request and the data: prices and sale state from the sale window and the
 * clock, ratings from the reviews, carts from the posted session. "{base}" in the data file is
 * replaced with this server's own address, so any port works.
 */
public class StoreServer {

    public static final String DATA_FILE = "stubs/server/store-data.json";
    static final int PAGE_SIZE = 10;
    static final Pattern MOBILE = Pattern.compile("09\\d{9}");
    static final ObjectMapper JSON = new ObjectMapper();
    static final JsonNodeFactory NODES = JsonNodeFactory.instance;

    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;
    private final JsonNode data;
    private final Map<Integer, ObjectNode> products = new LinkedHashMap<>();
    private final Map<Integer, String> categoryNames = new HashMap<>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Map<String, Integer> customers = new HashMap<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** Binds 127.0.0.1:port (0 picks a free port), loads the data file and starts serving. */
    public static StoreServer start(int port) {
        HttpServer http = null;
        try {
            String text = new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8);
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            StoreServer server = new StoreServer(http, text);
            http.start();
            return server;
        } catch (IOException e) {
            if (http != null) http.stop(0);
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        StoreServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Store server stand-in at " + server.baseUrl() + " (data: " + DATA_FILE + ")");
        Thread.currentThread().join();
    }

    private StoreServer(HttpServer http, String dataText) throws IOException {
        this.http = http;
        this.base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        this.data = JSON.readTree(dataText.replace("{base}", base));
        for (JsonNode c : data.path("categories")) categoryNames.put(c.get("id").asInt(), c.get("name").asText());
        for (JsonNode c : data.path("customers")) customers.put(c.get("mobile").asText(), c.get("id").asInt());
        for (JsonNode p : data.path("products")) products.put(p.get("id").asInt(), normalize((ObjectNode) p));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "store-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** The code the SMS stand-in last issued for this number, or null. */
    public String smsCode(String mobile) {
        return mobile == null ? null : smsCodes.get(digits(mobile));
    }

    /** "http://127.0.0.1:{port}/" */
    public String baseUrl() {
        return base;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    /** An answer other than success: its status and Persian message. */
    static class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            Object answer = route(ex);
            if (answer instanceof byte[]) {
                type = "image/png";
                body = (byte[]) answer;
            } else {
                body = JSON.writeValueAsBytes(answer);
            }
        } catch (Refusal r) {
            status = r.status;
            body = JSON.writeValueAsBytes(message(r.getMessage()));
        } catch (Exception e) {
            status = 500;
            body = JSON.writeValueAsBytes(message("خطای سرور: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private Object route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        List<String> seg = new ArrayList<>();
        for (String s : ex.getRequestURI().getPath().split("/")) if (!s.isEmpty()) seg.add(s);
        Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
        ObjectNode body = readBody(ex);
        String first = seg.isEmpty() ? "" : seg.get(0);
        int n = seg.size();
        if (first.equals("products") && n == 1) {
            need(method, "GET");
            return productList(query);
        } else if (first.equals("products") && n == 3 && seg.get(1).equals("categories") && seg.get(2).equals("v2")) {
            need(method, "GET");
            return subCategories(query.get("parent"));
        } else if (first.equals("products") && n == 2) {
            need(method, "GET");
            return obj("product", present(product(seg.get(1))));
        } else if (first.equals("products") && n == 3 && seg.get(2).equals("variations")) {
            need(method, "GET");
            return obj("data", variations(product(seg.get(1))));
        } else if (first.equals("products") && n == 3 && seg.get(2).equals("reviews")) {
            need(method, "GET");
            product(seg.get(1));
            JsonNode reviews = data.path("reviews").path(seg.get(1));
            return obj("data", reviews.isArray() ? reviews : NODES.arrayNode());
        } else if (first.equals("get_product_by_ids") && n == 1) {
            need(method, "POST");
            String ids = body.hasNonNull("ids") ? body.get("ids").asText() : query.get("ids");
            return obj("data", productsByIds(ids));
        } else if (first.equals("cart") && n == 1) {
            need(method, "POST");
            ObjectNode cart = cart(sessionLines(body), body);
            return obj("success", NODES.booleanNode(true)).set("data", cart);
        } else if (first.equals("cart") && n == 2 && seg.get(1).equals("add_to_cart")) {
            need(method, "POST");
            return addToCart(body);
        } else if (first.equals("blog") && n == 2 && seg.get(1).equals("categories")) {
            need(method, "GET");
            ArrayNode cats = NODES.arrayNode();
            for (JsonNode c : data.path("blog_categories")) cats.add(pick(c, "cat_ID", "category_parent", "name"));
            return obj("data", obj("categories", cats));
        } else if (first.equals("blog") && n == 2 && seg.get(1).equals("posts")) {
            need(method, "GET");
            return obj("data", blogPosts(query.get("cat_id")));
        } else if (first.equals("sms") && n == 2 && seg.get(1).equals("login")) {
            need(method, "POST");
            return smsLogin(body);
        } else if (first.equals("sms") && n == 2 && seg.get(1).equals("verify")) {
            need(method, "POST");
            return smsVerify(body);
        } else if (first.equals("images") && n == 2) {
            need(method, "GET");
            return image(seg.get(1));
        }
        throw new Refusal(404, "مسیر پیدا نشد: " + ex.getRequestURI().getPath());
    }

    private static void need(String method, String wanted) {
        if (!method.equalsIgnoreCase(wanted)) throw new Refusal(405, "این مسیر فقط " + wanted + " می‌پذیرد");
    }

    /** JSON bodies (Volley's JsonObjectRequest, Retrofit) and form bodies both become an object. */
    private static ObjectNode readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int r; (r = in.read(buf)) > 0; ) out.write(buf, 0, r);
        String text = new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return NODES.objectNode();
        if (text.startsWith("{")) {
            try {
                return (ObjectNode) JSON.readTree(text);
            } catch (IOException e) {
                throw new Refusal(400, "بدنه درخواست JSON معتبر نیست");
            }
        }
        ObjectNode form = NODES.objectNode();
        for (Map.Entry<String, String> e : parseForm(text).entrySet()) form.put(e.getKey(), e.getValue());
        return form;
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        try {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new Refusal(400, "پارامترهای درخواست نامعتبر است");
        }
        return map;
    }

    // ---------------------------------------------------------------- products

    private ObjectNode product(String id) {
        ObjectNode p = null;
        try {
            p = products.get(Integer.parseInt(id));
        } catch (NumberFormatException ignored) {
        }
        if (p == null) throw new Refusal(404, "محصول پیدا نشد: " + id);
        return p;
    }

    /** Fills every key the app reads, so the data file only holds what differs from the default. */
    private ObjectNode normalize(ObjectNode p) {
        int id = p.get("id").asInt();
        def(p, "type", "simple");
        for (String k : new String[]{"description", "short_description", "syvetor_video_post", "sku", "weight"}) def(p, k, "");
        def(p, "permalink", base + "product/" + id);
        for (String k : new String[]{"purchaseable", "in_stock", "visible", "reviews_allowed"}) def(p, k, true);
        for (String k : new String[]{"managing_stock", "virtual", "downloadable", "featured", "sold_individually",
                "backorders_allowed", "backordered"}) def(p, k, false);
        def(p, "stock_quantity", 0);
        def(p, "total", 0);
        def(p, "_syvetor_step_product_count_order", 1);
        for (String k : new String[]{"category_ids", "tags", "downloads", "attributes", "variations", "product_custom_fields",
                "custom_tabs", "related_ids", "cross_sell_ids", "upsell_ids"}) if (!p.path(k).isArray()) p.putArray(k);
        ArrayNode names = p.putArray("categories");
        for (JsonNode c : p.get("category_ids")) if (categoryNames.containsKey(c.asInt())) names.add(categoryNames.get(c.asInt()));
        // images: a name becomes {base}images/{name}.png; every size falls back to src
        ArrayNode imgs = NODES.arrayNode();
        for (JsonNode i : p.path("images")) imgs.add(i.isTextual() ? obj("src", NODES.textNode(base + "images/" + i.asText() + ".png")) : i);
        if (imgs.size() == 0) imgs.add(obj("src", NODES.textNode(base + "images/p" + id + ".png")));
        for (JsonNode i : imgs) for (String size : new String[]{"small", "medium", "large"}) def((ObjectNode) i, size, i.get("src").asText());
        p.set("images", imgs);
        def(p, "featured_src", imgs.get(0).get("src").asText());
        // prices: price itself is computed per request (see present)
        def(p, "regular_price", p.path("price").asDouble());
        def(p, "sale_price", 0);
        JsonNode window = p.remove("sale_window_days");
        if (window != null) {
            long now = System.currentTimeMillis() / 1000;
            p.put("_sale_price_dates_from", now + window.get(0).asLong() * 86400);
            p.put("_sale_price_dates_to", now + window.get(1).asLong() * 86400);
        }
        for (JsonNode a : p.get("attributes")) {
            def((ObjectNode) a, "visible", true);
            def((ObjectNode) a, "variation", false);
            if (!a.path("options").isArray()) ((ObjectNode) a).putArray("options");
        }
        // variations: {"pa_color": "قرمز"} becomes [{name, slug, option: slug of the option}], "" = any
        ArrayNode vars = NODES.arrayNode();
        boolean anyInStock = false;
        for (JsonNode v0 : p.get("variations")) {
            ObjectNode v = (ObjectNode) v0;
            def(v, "regular_price", v.path("price").asDouble());
            def(v, "sale_price", 0);
            for (String k : new String[]{"purchaseable", "in_stock"}) def(v, k, true);
            def(v, "managing_stock", false);
            def(v, "stock_quantity", 0);
            JsonNode chosen = v.path("attributes");
            ArrayNode attrs = NODES.arrayNode();
            for (JsonNode a : p.get("attributes")) {
                if (!a.get("variation").asBoolean()) continue;
                String slug = a.get("slug").asText();
                ObjectNode va = attrs.addObject();
                va.put("name", a.path("name").asText());
                va.put("slug", slug);
                va.put("option", optionSlug(chosen.path(slug).asText("")));
            }
            v.set("attributes", attrs);
            anyInStock |= v.get("in_stock").asBoolean();
            vars.add(v);
        }
        p.set("variations", vars);
        if (p.get("type").asText().equals("variable")) p.put("in_stock", anyInStock);
        for (JsonNode f : p.get("product_custom_fields")) {
            def((ObjectNode) f, "label", f.path("name").asText());
            def((ObjectNode) f, "type", "text");
            def((ObjectNode) f, "required", false);
        }
        for (JsonNode t : p.get("custom_tabs")) {
            def((ObjectNode) t, "title", "");
            def((ObjectNode) t, "type", "text");
            def((ObjectNode) t, "desc", "");
            if (!t.path("tels").isArray()) ((ObjectNode) t).putArray("tels");
        }
        // rating from the reviews
        double sum = 0;
        int count = 0;
        for (JsonNode r : data.path("reviews").path(String.valueOf(id))) {
            sum += r.path("rating").asDouble();
            count++;
        }
        p.put("rating_count", count);
        p.set("average_rating", num(count == 0 ? 0 : Math.round(sum / count * 100) / 100.0));
        return p;
    }

    /** The option's slug as the app normalises it: spaces to "-", lower case, URL-encoded. */
    static String optionSlug(String option) {
        try {
            return URLEncoder.encode(option.replace(" ", "-").toLowerCase(), "UTF-8");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A copy of the product with its sale state, price and remaining offer time as of now. */
    private ObjectNode present(ObjectNode stored) {
        ObjectNode p = stored.deepCopy();
        long now = System.currentTimeMillis() / 1000;
        if (p.get("type").asText().equals("variable")) {
            // the cheapest available variation gives the product's price fields
            JsonNode cheapest = null;
            boolean onSale = false;
            for (JsonNode v : p.get("variations")) {
                applySale((ObjectNode) v, now);
                if (!available(v)) continue;
                onSale |= v.get("on_sale").asBoolean();
                if (cheapest == null || v.get("price").asDouble() < cheapest.get("price").asDouble()) cheapest = v;
            }
            p.set("price", cheapest == null ? num(0) : cheapest.get("price"));
            p.set("regular_price", cheapest == null ? num(0) : cheapest.get("regular_price"));
            p.set("sale_price", cheapest != null && cheapest.get("on_sale").asBoolean() ? cheapest.get("sale_price") : num(0));
            p.put("on_sale", onSale);
        } else {
            applySale(p, now);
        }
        long to = p.path("_sale_price_dates_to").asLong(0);
        p.put("special_offer_remaining_time", p.get("on_sale").asBoolean() && to > now ? to - now : 0);
        return p;
    }

    /** On sale when the sale price is below the regular price and now lies in the sale window. */
    private static void applySale(ObjectNode o, long now) {
        double regular = o.get("regular_price").asDouble();
        double sale = o.get("sale_price").asDouble();
        long from = o.path("_sale_price_dates_from").asLong(0);
        long to = o.path("_sale_price_dates_to").asLong(0);
        boolean onSale = sale > 0 && sale < regular && (from == 0 || from <= now) && (to == 0 || now <= to);
        o.put("on_sale", onSale);
        o.set("price", num(onSale ? sale : regular));
    }

    private static boolean available(JsonNode o) {
        return o.get("in_stock").asBoolean() && o.get("purchaseable").asBoolean();
    }

    private ObjectNode productList(Map<String, String> query) {
        Integer category = query.containsKey("category_id") ? intParam(query.get("category_id"), "category_id") : null;
        int page = query.containsKey("page") ? intParam(query.get("page"), "page") : 1;
        if (page < 1) throw new Refusal(400, "شماره صفحه نامعتبر است");
        if (category != null && !categoryNames.containsKey(category)) throw new Refusal(404, "دسته پیدا نشد: " + category);
        List<ObjectNode> matching = new ArrayList<>();
        for (ObjectNode p : products.values()) {
            if (category == null) matching.add(p);
            else for (JsonNode c : p.get("category_ids")) if (c.asInt() == category) matching.add(p);
        }
        ArrayNode list = NODES.arrayNode();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(matching.size(), page * PAGE_SIZE); i++) list.add(present(matching.get(i)));
        return obj("products", list);
    }

    private ObjectNode subCategories(String parentParam) {
        int parent = parentParam == null ? 0 : intParam(parentParam, "parent");
        if (parent != 0 && !categoryNames.containsKey(parent)) throw new Refusal(404, "دسته پیدا نشد: " + parent);
        ArrayNode list = NODES.arrayNode();
        for (JsonNode c : data.path("categories")) if (c.path("parent").asInt() == parent) list.add(pick(c, "id", "name"));
        return obj("product_categories", list);
    }

    private ArrayNode productsByIds(String ids) {
        ArrayNode list = NODES.arrayNode();
        if (ids == null) return list;
        for (String id : ids.split(",")) {
            try {
                ObjectNode p = products.get(Integer.parseInt(id.trim()));
                if (p != null) list.add(present(p));
            } catch (NumberFormatException ignored) {
            }
        }
        return list;
    }

    private ObjectNode variations(ObjectNode stored) {
        ObjectNode p = present(stored);
        ArrayNode vars = NODES.arrayNode();
        for (JsonNode v : p.get("variations")) {
            if (!available(v)) continue;
            ObjectNode out = vars.addObject();
            out.set("variation_id", v.get("id"));
            out.set("price", v.get("price"));
            out.put("max_qty", v.get("managing_stock").asBoolean() ? v.get("stock_quantity").asText()
                    : p.get("managing_stock").asBoolean() ? p.get("stock_quantity").asText() : "");
            ObjectNode attrs = out.putObject("attributes");
            for (JsonNode a : v.get("attributes")) attrs.put("attribute_" + a.get("slug").asText(), a.get("option").asText());
        }
        ArrayNode attrs = NODES.arrayNode();
        for (JsonNode a : p.get("attributes")) {
            if (!a.get("variation").asBoolean()) continue;
            ObjectNode out = attrs.addObject();
            out.put("slug", "attribute_" + a.get("slug").asText());
            out.set("name", a.get("name"));
            ArrayNode options = out.putArray("options");
            for (JsonNode o : a.get("options")) options.addObject().put("slug", optionSlug(o.asText())).put("name", o.asText());
        }
        return obj("variations", vars).set("attributes", attrs);
    }

    // ---------------------------------------------------------------- cart

    /** The session's lines, normalised; lines that cannot be priced any more are left out. */
    private List<ObjectNode> sessionLines(ObjectNode session) {
        List<ObjectNode> lines = new ArrayList<>();
        for (JsonNode item : session.path("line_items")) {
            try {
                ObjectNode line = line(item, 0);
                if (line.get("quantity").asInt() > 0) lines.add(line);
            } catch (Refusal ignored) {
            }
        }
        return lines;
    }

    /** A line checked against the data: product, variation and the variation's fixed options. */
    private ObjectNode line(JsonNode item, int defaultQuantity) {
        int productId = item.path("product_id").asInt(0);
        ObjectNode p = products.get(productId);
        if (p == null) throw new Refusal(200, "محصول مورد نظر پیدا نشد");
        int variationId = item.path("variation_id").asInt(0);
        ObjectNode variation = NODES.objectNode();
        if (item.path("variation").isObject()) variation.setAll((ObjectNode) item.get("variation"));
        if (p.get("type").asText().equals("variable")) {
            JsonNode v = findVariation(p, variationId);
            if (v == null) throw new Refusal(200, "لطفاً گزینه‌های «" + p.get("title").asText() + "» را انتخاب کنید");
            for (JsonNode a : v.get("attributes"))
                if (!a.get("option").asText().isEmpty()) variation.put("attribute_" + a.get("slug").asText(), a.get("option").asText());
        } else if (variationId != 0) {
            throw new Refusal(200, "این گزینه برای «" + p.get("title").asText() + "» وجود ندارد");
        }
        ObjectNode fields = NODES.objectNode();
        Iterator<Map.Entry<String, JsonNode>> it = item.path("custom_fields").fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            if (!e.getValue().isNull() && !e.getValue().asText().trim().isEmpty()) fields.put(e.getKey(), e.getValue().asText());
        }
        ObjectNode line = NODES.objectNode();
        line.put("product_id", productId);
        line.put("variation_id", variationId);
        line.put("quantity", item.path("quantity").asInt(defaultQuantity));
        line.set("variation", variation);
        line.set("custom_fields", fields);
        return line;
    }

    private static JsonNode findVariation(ObjectNode p, int variationId) {
        for (JsonNode v : p.get("variations")) if (v.get("id").asInt() == variationId) return v;
        return null;
    }

    /**
     * The buy dialog sends how many of a line the cart should hold: product_to_add's quantity
     * replaces that of the matching line (same product, variation and custom fields), or adds a
     * new line; stock and the other refusals are checked on the resulting lines.
     */
    private ObjectNode addToCart(ObjectNode session) {
        try {
            JsonNode toAdd = session.path("product_to_add");
            if (!toAdd.isObject()) throw new Refusal(200, "محصولی برای افزودن به سبد مشخص نشده است");
            ObjectNode item = line(toAdd, 1);
            int quantity = item.get("quantity").asInt();
            if (quantity <= 0) throw new Refusal(200, "تعداد باید بیشتر از صفر باشد");
            ObjectNode p = products.get(item.get("product_id").asInt());
            String title = p.get("title").asText();
            JsonNode v = findVariation(p, item.get("variation_id").asInt());
            if (!available(p) || (v != null && !available(v))) throw new Refusal(200, "«" + title + "» موجود نیست");
            for (JsonNode f : p.get("product_custom_fields"))
                if (f.get("required").asBoolean() && !item.get("custom_fields").has(f.get("name").asText()))
                    throw new Refusal(200, "فیلد «" + f.get("label").asText() + "» الزامی است.");
            List<ObjectNode> lines = sessionLines(session);
            ObjectNode same = null;
            for (ObjectNode l : lines)
                if (l.get("product_id").equals(item.get("product_id")) && l.get("variation_id").equals(item.get("variation_id"))
                        && l.get("variation").equals(item.get("variation")) && l.get("custom_fields").equals(item.get("custom_fields")))
                    same = l;
            if (same != null) same.put("quantity", quantity);
            else lines.add(item);
            // stock: the variation's own when it manages it, else the product's, over all its lines
            boolean byVariation = v != null && v.get("managing_stock").asBoolean();
            JsonNode stockHolder = byVariation ? v : p;
            if (stockHolder.get("managing_stock").asBoolean()) {
                int total = 0;
                for (ObjectNode l : lines)
                    if (l.get("product_id").equals(item.get("product_id")) && (!byVariation || l.get("variation_id").equals(item.get("variation_id"))))
                        total += l.get("quantity").asInt();
                int stock = stockHolder.get("stock_quantity").asInt();
                if (total > stock) throw new Refusal(200, "تنها " + stock + " عدد از «" + title + "» در انبار موجود است");
            }
            return obj("success", NODES.booleanNode(true)).set("data", cart(lines, session));
        } catch (Refusal r) {
            if (r.status != 200) throw r;
            return obj("success", NODES.booleanNode(false)).set("data", obj("error", NODES.textNode(r.getMessage())));
        }
    }

    /** The cart the server computes: unit prices from the data, line totals and the total. */
    private ObjectNode cart(List<ObjectNode> lines, ObjectNode session) {
        ObjectNode cart = NODES.objectNode();
        ArrayNode items = cart.putArray("line_items");
        double total = 0;
        for (ObjectNode l : lines) {
            ObjectNode p = present(products.get(l.get("product_id").asInt()));
            JsonNode v = findVariation(p, l.get("variation_id").asInt());
            double unit = (v != null ? v : p).get("price").asDouble();
            double lineTotal = unit * l.get("quantity").asInt();
            ObjectNode out = items.addObject();
            out.setAll(l);
            ObjectNode summary = out.putObject("product");
            summary.set("id", p.get("id"));
            summary.set("title", p.get("title"));
            summary.set("price", num(unit));
            summary.set("featured_src", p.get("featured_src"));
            out.set("line_total", num(lineTotal));
            total += lineTotal;
        }
        cart.set("coupon_code", session.path("coupon_code").isTextual() ? session.get("coupon_code") : NODES.nullNode());
        cart.set("total", num(total));
        return cart;
    }

    // ---------------------------------------------------------------- blog

    private ArrayNode blogPosts(String catParam) {
        Integer cat = catParam == null || catParam.isEmpty() ? null : intParam(catParam, "cat_id");
        if (cat != null) {
            boolean known = false;
            for (JsonNode c : data.path("blog_categories")) known |= c.get("cat_ID").asInt() == cat;
            if (!known) throw new Refusal(404, "دسته بلاگ پیدا نشد: " + cat);
        }
        ArrayNode list = NODES.arrayNode();
        for (JsonNode post : data.path("posts")) {
            if (cat != null && post.path("cat_id").asInt() != cat) continue;
            ObjectNode out = pick(post, "id", "title", "date", "content", "thumbnail", "syvetor_video_post", "post_builder");
            def(out, "syvetor_video_post", "");
            if (!out.path("post_builder").isObject()) out.putObject("post_builder").putArray("elements");
            list.add(out);
        }
        return list;
    }

    // ---------------------------------------------------------------- SMS sign-in

    private ObjectNode smsLogin(ObjectNode body) {
        String mobile = digits(body.path("mobile").asText(""));
        if (!MOBILE.matcher(mobile).matches()) throw new Refusal(400, "شماره موبایل معتبر نیست");
        // The code is only printed to standard output and kept in smsCodes, where smsCode()
        // returns it; a real SMS sign-in sends it to the phone as a text message.
        String code = String.valueOf(1000 + random.nextInt(9000));
        smsCodes.put(mobile, code);
        System.out.println("[store server] SMS code for " + mobile + ": " + code);
        return obj("data", obj("mobile", NODES.textNode(mobile)));
    }

    private ObjectNode smsVerify(ObjectNode body) {
        String mobile = digits(body.path("mobile").asText(""));
        String code = digits(body.path("code").asText(""));
        String issued = smsCodes.get(mobile);
        if (issued == null || !issued.equals(code)) throw new Refusal(400, "کد وارد شده اشتباه است");
        int id;
        synchronized (customers) {
            Integer known = customers.get(mobile);
            if (known == null) {
                int max = 1000;
                for (int c : customers.values()) max = Math.max(max, c);
                known = max + 1;
                customers.put(mobile, known);
            }
            id = known;
        }
        ObjectNode customer = NODES.objectNode().put("id", id).put("mobile", mobile);
        return obj("data", obj("customer", customer));
    }

    /** Persian and Arabic-Indic digits to ASCII; other characters stay. */
    static String digits(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.trim().toCharArray()) {
            if (c >= '\u06F0' && c <= '\u06F9') c = (char) ('0' + c - '\u06F0');
            else if (c >= '\u0660' && c <= '\u0669') c = (char) ('0' + c - '\u0660');
            b.append(c);
        }
        return b.toString();
    }

    // ---------------------------------------------------------------- images

    /** A small solid PNG whose colour follows from the name. */
    private byte[] image(String name) {
        // Each image is a 160 by 160 square of one colour taken from the name's hash and cached
        // per name, whereas a real store serves the uploaded product and post pictures.
        return images.computeIfAbsent(name, n -> {
            BufferedImage img = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((n.hashCode() & 0x7fffffff) % 360 / 360f, 0.45f, 0.85f);
            for (int y = 0; y < 160; y++) for (int x = 0; x < 160; x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }

    // ---------------------------------------------------------------- JSON helpers

    static ObjectNode obj(String key, JsonNode value) {
        ObjectNode o = NODES.objectNode();
        o.set(key, value);
        return o;
    }

    static ObjectNode message(String text) {
        return obj("message", NODES.textNode(text));
    }

    static ObjectNode pick(JsonNode from, String... keys) {
        ObjectNode o = NODES.objectNode();
        for (String k : keys) if (from.has(k)) o.set(k, from.get(k));
        return o;
    }

    static void def(ObjectNode o, String key, Object value) {
        if (o.hasNonNull(key)) return;
        if (value instanceof String) o.put(key, (String) value);
        else if (value instanceof Boolean) o.put(key, (Boolean) value);
        else o.set(key, num(((Number) value).doubleValue()));
    }

    /** Whole numbers as integers (250000, not 250000.0). */
    static JsonNode num(double d) {
        return d == Math.rint(d) && Math.abs(d) < 1e15 ? LongNode.valueOf((long) d) : DoubleNode.valueOf(d);
    }

    static int intParam(String value, String name) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new Refusal(400, "مقدار " + name + " نامعتبر است");
        }
    }
}
