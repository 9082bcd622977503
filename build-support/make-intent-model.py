#!/usr/bin/env python3
"""Makes src/main/assets/ai/pelbevex_nano_intent_v2.pelbevex.json, the small intent model that
erp/ai/PelbevexNativeIntentModel reads (format PELBEVEX-NATIVE-INTENT-1: hashed character n-grams,
one tanh hidden layer, softmax over the labels). The model file is not in the tree; this trains one
on phrases built from the business keywords that OnDeviceBusinessAiProvider itself routes on, with
the same normalisation and FNV-1a hashing as the Kotlin reader. Deterministic (fixed seed)."""
import json, math, random, re, unicodedata, os

FEATURE_DIM, NGRAMS, HIDDEN = 1024, [2, 3, 4], 24
KEYWORDS = {
    "sales_summary": ["المبيعات", "مبيعات", "كم بعنا", "بيع", "الإيراد", "ايراد", "sales", "revenue", "فاتورة بيع"],
    "purchases_summary": ["المشتريات", "مشتريات", "شراء", "كم اشترينا", "purchase", "purchases"],
    "inventory_summary": ["المخزون", "مخزون", "الأصناف في المخزن", "inventory", "stock"],
    "accounting_summary": ["المحاسبة", "القيود", "قيود اليومية", "accounting", "journal"],
    "hr_summary": ["الموظفين", "الموظفون", "موارد بشرية", "عدد الموظفين", "human resources", "employees"],
    "receivables": ["الذمم المدينة", "التحصيل", "المستحق على العملاء", "receivable", "receivables"],
    "payables": ["الذمم الدائنة", "المستحق للموردين", "للموردين", "payable", "payables"],
    "payroll": ["الرواتب", "رواتب", "راتب", "payroll", "salary", "salaries"],
    "attendance": ["الحضور", "حضور", "الغياب", "غياب", "attendance", "absent"],
    "leave": ["الإجازات", "اجازة", "إجازة", "leave", "vacation"],
    "reorder": ["إعادة الطلب", "اعادة طلب", "النواقص", "reorder", "low stock"],
    "out_of_domain": ["كيف الطقس", "احكي لي نكتة", "من أنت", "مرحبا", "شكرا", "what is the weather", "tell me a joke", "hello", "thanks", "who are you"],
}
FRAMES = ["{}", "كم {}", "{} هذا الشهر", "اعرض {}", "ما هي {}", "{} اليوم", "ملخص {}", "show {}", "what about {}", "{} this month"]

def normalize(raw):
    s = unicodedata.normalize("NFKC", raw).lower()
    out = []
    for ch in s:
        c = ord(ch)
        if 0x064B <= c < 0x0660 or c == 0x0670:
            continue
        if c in (0x0623, 0x0625, 0x0622):
            out.append("ا")
        elif c == 0x0649:
            out.append("ي")
        else:
            out.append(ch if (ch.isalnum() or ch == "_") else " ")
    return re.sub(r"\s+", " ", "".join(out).strip())

def fnv1a(b):
    h = 0x811C9DC5
    for x in b:
        h = ((h ^ x) * 0x01000193) & 0xFFFFFFFF
    return h

def features(text):
    p = "^" + normalize(text) + "$"
    out = set()
    for n in NGRAMS:
        for i in range(0, len(p) - n + 1):
            out.add(fnv1a(p[i:i + n].encode("utf-8")) % FEATURE_DIM)
    return sorted(out)

def main():
    rnd = random.Random(7)
    labels = list(KEYWORDS)
    data = [(features(f.format(k)), labels.index(l)) for l, ks in KEYWORDS.items() for k in ks for f in FRAMES]
    W1 = [[rnd.uniform(-0.1, 0.1) for _ in range(FEATURE_DIM)] for _ in range(HIDDEN)]
    b1 = [0.0] * HIDDEN
    W2 = [[rnd.uniform(-0.1, 0.1) for _ in range(HIDDEN)] for _ in range(len(labels))]
    b2 = [0.0] * len(labels)
    lr = 0.5
    for epoch in range(60):
        rnd.shuffle(data)
        for feats, y in data:
            sc = 1.0 / math.sqrt(len(feats))
            h = [math.tanh(b1[j] + sum(W1[j][i] for i in feats) * sc) for j in range(HIDDEN)]
            z = [b2[o] + sum(W2[o][j] * h[j] for j in range(HIDDEN)) for o in range(len(labels))]
            m = max(z); e = [math.exp(v - m) for v in z]; t = sum(e); p = [v / t for v in e]
            dz = [p[o] - (1.0 if o == y else 0.0) for o in range(len(labels))]
            dh = [sum(dz[o] * W2[o][j] for o in range(len(labels))) * (1 - h[j] ** 2) for j in range(HIDDEN)]
            for o in range(len(labels)):
                b2[o] -= lr * dz[o]
                for j in range(HIDDEN):
                    W2[o][j] -= lr * dz[o] * h[j]
            for j in range(HIDDEN):
                b1[j] -= lr * dh[j]
                g = lr * dh[j] * sc
                for i in feats:
                    W1[j][i] -= g
    r = lambda v: round(v, 5)
    model = {"format": "PELBEVEX-NATIVE-INTENT-1", "owner": "PELBEVEX", "baseModel": None, "externalWeights": False,
             "featureDim": FEATURE_DIM, "ngrams": NGRAMS, "labels": labels,
             "weights": {"inputHidden": [[r(v) for v in row] for row in W1], "hiddenBias": [r(v) for v in b1],
                         "hiddenOutput": [[r(v) for v in row] for row in W2], "outputBias": [r(v) for v in b2]}}
    path = os.path.join(os.path.dirname(__file__), "..", "src/main/assets/ai/pelbevex_nano_intent_v2.pelbevex.json")
    with open(path, "w", encoding="utf-8") as f:
        json.dump(model, f, ensure_ascii=False, separators=(",", ":"))
    ok = sum(1 for feats, y in data if max(range(len(labels)), key=lambda o: b2[o] + sum(W2[o][j] * math.tanh(b1[j] + sum(W1[j][i] for i in feats) / math.sqrt(len(feats))) for j in range(HIDDEN))) == y)
    print(f"{path}: {len(data)} phrases, training accuracy {ok / len(data):.2f}")

if __name__ == "__main__":
    main()
